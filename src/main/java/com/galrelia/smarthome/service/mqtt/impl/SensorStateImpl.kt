/*
 * Reports a door, water-leak, contact or smoke sensor as triggered when its reading is ON.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

class SensorStateImpl : BaseDeviceActiveStateImpl() {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }
        // Whichever of the four suffixes is met first in map order decides; the comparison is
        // case-sensitive, and a message with none of them gives null.
        info.valuesHash?.forEach { (key, value) ->
            when {
                key.endsWith("_doorsensor") ||
                key.endsWith("_waterleak") ||
                        key.endsWith("_contactsensor") || key.endsWith("_smokesensor") -> {
                    return "ON" == value
                }
            }
        }
        return null
    }
}
