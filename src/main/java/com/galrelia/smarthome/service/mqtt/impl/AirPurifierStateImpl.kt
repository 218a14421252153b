/*
 * Reports an air purifier as active when its power value reads exactly 1.0.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class AirPurifierStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        var status = ""
        // Every entry is scanned, so with several keys containing pwr the last one wins; with
        // none, the empty status makes the result false, not null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.contains("pwr") -> {
                    status = value
                }
            }
        }

        return "1.0" == status
    }
}
