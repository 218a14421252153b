/*
 * Applies a bulk MQTT state message to the fragment's first device entity. If anything changed, it
 * refreshes the list adapter on the main thread.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmartPlugStateAllTask(
    private val fragment: SmartPlugSwitchFragment,
    private val info: MqttMsgInfo?
) {
    suspend fun run() {
        if (info == null) return
        val values = info.valuesHash ?: return
        var count = 0
        for (entry in values.entries) {
            val number: String = entry.key
            // Each key ending in plug1_state or switch writes to item 0, with ON mapping to active
            // and anything else to off. If there are several such keys, the last one iterated
            // wins.
            if (number.endsWith("plug1_state") || number.endsWith("switch")) {
                val items = fragment.mDeviceEntities
                if (!items.isNullOrEmpty()) {
                    count++
                    items[0]!!.status =
                        if ("ON" == entry.value) "active" else "off"
                }
            }
        }
        if (count > 0) {
            withContext(Dispatchers.Main) { fragment.mAdapter?.notifyDataSetChanged() }
        }
    }
}
