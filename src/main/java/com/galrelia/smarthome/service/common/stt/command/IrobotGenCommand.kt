/*
 * Maps a spoken sentence for a robot device to a plain action word. After the device name is
 * removed, an on/off word from the shared command map becomes "start" or "stop"; otherwise the
 * robot map supplies a mode value.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity

class IrobotGenCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) return ""
        val deviceNameBelow = deviceEntity.deviceName.lowercase()
        val dataRemoved = data.replace(deviceNameBelow, "", ignoreCase = true)
        if (TextUtils.isEmpty(dataRemoved)) return ""
        var command = ""
        // The last matching key wins; with no match the command stays empty and falls through to
        // the mode lookup.
        for ((k, v) in DeviceTrainCommand.mMapCommandEn) {
            if (dataRemoved.lowercase().contains(k)) command = v
        }
        return when (command) {
            "ON" -> "start"
            "OFF" -> "stop"
            else -> getMode(dataRemoved)
        }
    }

    /**
     * Returns the value of the first key, in iteration order, that the lowercased text contains,
     * or an empty string when none is found.
     */
    private fun getMode(data: String): String {
        for ((k, v) in DeviceTrainCommand.mMapIrobot) {
            if (data.lowercase().contains(k)) {
                return v
            }
        }
        return ""
    }
}
