/*
 * Stores two nullable strings, mqttU and mqttP; omitted arguments become empty strings, not null.
 */
package com.galrelia.smarthome.service.model.others

class MqttAccountServer(mqttU: String? = "", mqttP: String? = "") {
    val mqttU: String?

    val mqttP: String?

    init {
        this.mqttU = mqttU
        this.mqttP = mqttP
    }
}
