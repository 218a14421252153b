/*
 * Treats a robot as active unless its command value is stop.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class IrobotStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The first key ending in cmd decides, so any other command, even an empty one, gives
        // true; no such key gives null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("cmd") -> {
                    return "stop" != value
                }
            }
        }
        return null
    }
}
