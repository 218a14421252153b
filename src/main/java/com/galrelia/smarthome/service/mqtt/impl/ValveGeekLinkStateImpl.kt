/*
 * Reads a valve's active state from a key ending in data.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class ValveGeekLinkStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The first key ending in data decides: ON gives true, anything else gives false, and no
        // such key gives null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("data") -> {
                    return "ON" == value
                }
            }
        }
        return null
    }
}
