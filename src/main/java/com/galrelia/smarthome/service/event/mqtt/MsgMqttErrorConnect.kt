package com.galrelia.smarthome.service.event.mqtt

/**
 * Posted when a connection to the MQTT broker succeeds or fails.
 */
class MsgMqttErrorConnect {
    var isSuccess: Boolean = false
}
