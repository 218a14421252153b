/*
 * Applies each key/value pair of an MQTT message to the fragment's first list item, schedule
 * button and power reading, switching to the main dispatcher for view updates.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun SmartPlugSwitchFragment.updateVirtualDeviceStatus(info: MqttMsgInfo?) {
    // Does nothing until a message and the adapter both exist.
    if (info == null || mAdapter == null) return
    val valuesHash = info.valuesHash ?: return
    for ((key, value) in valuesHash.entries) {
        // A "status" key only redraws item 0 and the schedule button; its value is not read.
        if (key == "status") {
            withContext(Dispatchers.Main) {
                updateSingleItemWithPl(0)
                if (isDisconnect) {
                    view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility =
                        View.GONE
                } else {
                    view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility =
                        if (isDemoAccount() || !isOwnerOrAdmin()) View.GONE else View.VISIBLE
                }
            }
        }

        // Keys match by suffix, so a prefixed key like "dev1_switch" also counts.
        if (key.endsWith("plug1_state") || key.endsWith("switch")) {
            // Only the exact string "ON" gives "active"; "on" or "1" gives "off".
            val powerValue = (value == "ON")
            mDeviceEntities.getOrNull(0)?.status = (if (powerValue) "active" else "off")
            withContext(Dispatchers.Main) {
                updateSingleItemWithPl(0)
            }

        }
        if (key.endsWith("plug1_ap") || key.endsWith("activepower")) {
            try {
                // A non-numeric value is only logged, leaving mPower unchanged.
                mPower = value.toFloat()
                updatePower()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        // Short pause between processing consecutive values
        delay(100)
    }
}
