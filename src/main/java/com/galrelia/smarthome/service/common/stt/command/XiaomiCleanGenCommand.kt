/*
 * Turns a spoken phrase into a cleaning-robot command string. The device name is removed from the
 * phrase, ignoring case. An on or off keyword from the English command map then gives app_start or
 * app_pause. Otherwise the first match in the robot map supplies the command. An empty string
 * means there was no input or nothing matched.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity
import java.util.Locale

class XiaomiCleanGenCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) {
            return ""
        }
        val newText = data.replace(deviceEntity.deviceName.lowercase(Locale.getDefault()), "", true)
        if (TextUtils.isEmpty(newText)) {
            return ""
        }
        var comMode = ""
        // Every key is checked without breaking out, so when several keys match, the last matching
        // key in map order wins.
        for ((k, v) in DeviceTrainCommand.mMapCommandEn) {
            if (newText.lowercase(Locale.getDefault()).contains(k)) {
                comMode = v
            }
        }
        return when (comMode) {
            "ON" -> {
                "app_start"
            }

            "OFF" -> {
                "app_pause"
            }

            else -> {
                getMode(newText)
            }
        }
    }

    private fun getMode(data: String): String {
        for ((k, v) in DeviceTrainCommand.mMapIrobot) {
            if (data.lowercase(Locale.getDefault()).contains(k)) {
                return v
            }
        }
        return ""
    }
}
