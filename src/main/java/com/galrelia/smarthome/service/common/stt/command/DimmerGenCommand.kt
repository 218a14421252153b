/*
 * Turns a spoken sentence into a dimmer command. After the device name is cut out, an on/off
 * phrase from the English command map returns "ON" or "OFF" at once. Otherwise, a sentence with
 * "%" or "percent" that contains a key of the value map yields a level through getModeControl and
 * getBrightness. Anything else, or null input, gives an empty string.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity

class DimmerGenCommand : IGenerateCommand {
    override fun generateCommandAi(
        data: String?,
        deviceEntity: DeviceEntity?
    ): String {
        var result = ""
        if (data != null && deviceEntity != null) {
            val nameDevice: String = deviceEntity.deviceName
            var textVoice: String
            textVoice = data.replace(nameDevice.lowercase(), "", true)

            if (TextUtils.isEmpty(textVoice)) return ""

            var onOff = ""
            // There is no break, so when several keys occur in the text, the last one in the map's
            // iteration order decides.
            for ((key, value) in DeviceTrainCommand.mMapCommandEn)
                if (textVoice.lowercase().contains(key)) {
                    onOff = value
                }
            // Any other value, including no match, falls through to the percentage parsing.
            if (onOff == "OFF") return "OFF" else if (onOff == "ON") return "ON"

            if (textVoice.contains("%") || textVoice.contains("percent")) {
                val typesControl = getModeControl(textVoice)
                if (typesControl != null && !typesControl.isNullOrEmpty()) {
                    typesControl.forEach { type ->
                        if (type == "br") {
                            val brightValue = getBrightness(textVoice)
                            if (!TextUtils.isEmpty(brightValue)) result = brightValue;
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns null only for null text. Otherwise it returns a list holding one "br" when any
     * value-map key occurs anywhere in the text, or an empty list.
     */
    private fun getModeControl(textVoice: String?): List<String>? {
        if (textVoice == null) return null
        val keyControls = arrayListOf<String>()
        for ((key, _) in DeviceTrainCommand.mMapValueCurtain)
            if (textVoice.lowercase().contains(key)) {
                keyControls.add("br")
                break
            }
        return keyControls
    }

    /**
     * The longest key that stands as whole words in the stripped text gives the level, e.g. "set
     * brightness to 30 %" gives "30" and "ba mươi %" gives "30"; text naming no level falls back
     * to "50".
     */
    private fun getBrightness(textVoice: String): String {
        var command = ""
        var textVoice = textVoice
        textVoice = textVoice.replace("%", "")
        textVoice = textVoice.replace("percent", "")
        textVoice = textVoice.trim()
        // Padding both sides with spaces makes keys match only as whole words. The longest match
        // wins, so a multi-word key beats a shorter key inside it. With no match, the whole
        // stripped text is compared below.
        textVoice = DeviceTrainCommand.mMapValueCurtain.keys.filter { " ${textVoice.lowercase()} ".contains(" $it ") }
            .maxByOrNull { it.length } ?: textVoice
        for ((key, value) in DeviceTrainCommand.mMapValueCurtain)
            if (textVoice.lowercase() == key || textVoice.lowercase() == value) {
                command = value;
                return command
            }
        return "50"
    }
}
