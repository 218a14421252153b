/*
 * Turns an MQTT message's values map into an on/off flag, returning null when the map is null,
 * empty or has no power key.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class XiaomiGenericStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        val valuesHash = info.valuesHash
        if (valuesHash.isNullOrEmpty()) return null
        valuesHash.entries.forEach {
            if (it.key.endsWith("power")) {
                // The first key ending in "power" decides, and only an exact "ON" gives true.
                return "ON" == it.value
            }
        }
        return null
    }
}
