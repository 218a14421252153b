/*
 * Derives a curtain position from a spoken sentence. After the device name is cut out, a phrase
 * from the curtain command map can give "0" or "100". A sentence containing "%" or "percent" can
 * override that with a value from the curtain value map. The result is empty when nothing matched
 * or an input was null.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity

class CurtainGenerateCommand : IGenerateCommand {
    override fun generateCommandAi(
        data: String?,
        deviceEntity: DeviceEntity?
    ): String {
        var command = ""
        if (data != null && deviceEntity != null) {
            val nameDevice: String = deviceEntity.deviceName
            var textVoice: String
            textVoice = data.replace(nameDevice.lowercase(), "", true)

            if (TextUtils.isEmpty(textVoice)) return ""
            //On or off
            var command2 = ""
            for ((key, value) in DeviceTrainCommand.mMapCommandCurtain)
                if (textVoice.lowercase().contains(key)) {
                    command2 = value;
                    break
                }
            // Only the values "0" and "100" are kept from the map; any other match leaves the
            // command empty.
            if (command2 == "0") command = "0"
            else if (command2 == "100")
                command = "100"

            if (textVoice.contains("%") || textVoice.contains("percent")) {
                textVoice = textVoice.replace("%", "")
                textVoice = textVoice.replace("percent", "")
                textVoice = textVoice.trimStart()
                textVoice = textVoice.trimEnd()
                // Keeps just the word that names a value, e.g. "set 30 %" becomes "set 30", then "30".
                val words = textVoice.split(" ").filter { it.isNotEmpty() }
                // With one word the whole text stays as it is. With two or more words and none
                // found in the map, the second word is taken.
                if (words.size > 1) textVoice = words.firstOrNull { word ->
                    DeviceTrainCommand.mMapValueCurtain.any { (k, v) -> word.lowercase() == k || word.lowercase() == v }
                } ?: words[1]

                for ((key, value) in DeviceTrainCommand.mMapValueCurtain)
                    // There is no break, so the last entry matching the chosen word wins. With no
                    // match, the position found above stays.
                    if (textVoice.lowercase() == key || textVoice.lowercase() == value) {
                        command = value
                    }
            }

        }
        return command
    }
}
