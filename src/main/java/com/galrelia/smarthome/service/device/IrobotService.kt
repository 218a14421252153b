/*
 * Maps the words start, stop, clean and dock to DeviceUtils.IrobotState codes, and decides when a
 * state value counts as active.
 */
package com.galrelia.smarthome.service.device

import android.text.TextUtils
import com.galrelia.smarthome.ui.device.DeviceUtils

class IrobotService : BaseService() {
    override fun isActive(value: String?): Boolean {
        // Null or "" is inactive, and so is any value containing "stop", such as "stopped".
        // "clean" and "dock" are active.
        return !(value == null || TextUtils.isEmpty(value)) && !value.contains("stop")
    }

    companion object {
        val mMapCommand = hashMapOf(
            "start" to DeviceUtils.IrobotState.On.code,
            "stop" to DeviceUtils.IrobotState.Off.code,
            "clean" to DeviceUtils.IrobotState.Clean.code,
            "dock" to DeviceUtils.IrobotState.Dock.code)
    }
}
