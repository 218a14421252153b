/*
 * Keeps environment readings as nullable strings that start empty, except power, which starts as
 * "-1".
 */
package com.galrelia.smarthome.service.model.save

class SensorEnvSave: GeneralSave() {
    var temp: String? = ""
    var hud: String? = ""
    var dust: String? = ""
    var co2: String? = ""
    var tvoc: String? = ""
    var brightness: String? = ""
    var power: String? = "-1"
}
