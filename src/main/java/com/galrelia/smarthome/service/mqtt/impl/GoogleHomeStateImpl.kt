/*
 * Treats a Google Home device as active when it is not muted.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class GoogleHomeStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The first key ending in _mute decides: OFF gives true, any other value gives false, and
        // no such key gives null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("_mute") -> {
                    return "OFF" == value
                }
            }
        }
        return null
    }
}
