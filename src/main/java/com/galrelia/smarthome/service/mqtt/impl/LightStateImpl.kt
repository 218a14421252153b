/*
 * Reads a light's on state from the first key ending in _switch.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class LightStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // Exactly ON gives true, other values such as on or OFF give false, and no switch key
        // gives null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("_switch") -> {
                    return "ON" == value
                }
            }
        }
        return null
    }
}
