/*
 * Reads a dimmer's on state from the first key ending in _switch, where ON means true.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.service.IHandleDeviceState

class DimmerStateImpl : IHandleDeviceState {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The return inside forEach leaves the whole method, so map order picks which switch key
        // decides; no switch key gives null.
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
