package com.galrelia.smarthome.service.event.mqtt

/**
 * A message that arrived on an MQTT topic, handed on to the screens.
 */
class MsgMqttData {
    var topic: String? = null
    var payload: ByteArray = ByteArray(0)
}
