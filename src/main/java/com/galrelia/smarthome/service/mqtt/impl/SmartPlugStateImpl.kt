/*
 * Reads a smart plug's on state from its switch or plug1_state value.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class SmartPlugStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The switch suffix also matches keys ending in _switch; the first matching key in map
        // order decides, ON meaning true, and no match gives null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("switch") ||
                        key.endsWith("plug1_state") -> {
                    return "ON" == value
                }
            }
        }
        return null
    }
}
