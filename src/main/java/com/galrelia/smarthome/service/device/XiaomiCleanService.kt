/*
 * Marks a cleaner active unless its value is empty or mentions app_pause, and maps command strings
 * to DeviceUtils clean-state codes.
 */
package com.galrelia.smarthome.service.device

import android.text.TextUtils
import com.galrelia.smarthome.ui.device.DeviceUtils

class XiaomiCleanService : BaseService() {

    override fun isActive(value: String?): Boolean {
        // A null or empty value returns false before the non-null assertion runs.
        return !TextUtils.isEmpty(value) && !value!!.contains("app_pause")
    }

    companion object {
        val mMapCommand = hashMapOf(
            "app_start" to DeviceUtils.XiaomiCleanState.On.code,
            "app_pause" to DeviceUtils.XiaomiCleanState.Off.code,
            "app_charge" to DeviceUtils.XiaomiCleanState.Dock.code
        )
    }
}
