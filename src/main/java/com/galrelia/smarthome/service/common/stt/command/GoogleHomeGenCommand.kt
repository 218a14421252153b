/*
 * Maps a spoken sentence to a level string. The device name is cut out, the first English
 * command-map phrase found in the rest is taken, and that phrase is then collapsed to "0" or
 * "100".
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity

class GoogleHomeGenCommand : IGenerateCommand {
    override fun generateCommandAi(
        data: String?,
        deviceEntity: DeviceEntity?
    ): String {
        var command = ""
        if (data != null && deviceEntity != null) {
            val nameDevice: String = deviceEntity.deviceName
            val textVoice = data.replace(nameDevice.lowercase(), "", true)
            if (TextUtils.isEmpty(textVoice)) return ""
            for ((key, value) in DeviceTrainCommand.mMapCommandEn)
                if (textVoice.lowercase().contains(key)) {
                    command = value;
                    break
                }
            // Only "OFF" gives "0". "ON", any other value, or no match at all gives "100".
            command = if (command == "OFF") "0" else "100"
        }
        return command
    }
}
