package com.galrelia.smarthome.service.model

/**
 * The MQTT server of a device's gateway and the account to reach it with.
 */
class RfCode {
    var data: Data? = null

    class Data {
        var server: String? = null
        var username: String? = null
        var password: String? = null
    }
}
