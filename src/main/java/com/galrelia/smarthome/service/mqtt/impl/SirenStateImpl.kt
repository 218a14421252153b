/*
 * Reports a siren as active while its warning value is ON.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class SirenStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The first key ending in _warning decides, ON meaning true; without such a key the result
        // is null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("_warning") -> {
                    return "ON" == value
                }
            }
        }
        return null
    }
}
