/*
 * Treats a Xiaomi cleaner as active unless its command value is app_pause.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class XiaomiCleanStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // The first key ending in actions#commands decides, so any other command counts as active;
        // with no such key the result is null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("actions#commands") -> {
                    return "app_pause" != value
                }
            }
        }

        return null
    }
}
