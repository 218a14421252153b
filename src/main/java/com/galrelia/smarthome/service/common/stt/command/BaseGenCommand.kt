/*
 * Turns a spoken sentence into a two-state device command. The device's name is cut from the text,
 * and the first phrase from the English command map found in what remains picks the result.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity

abstract class BaseGenCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        var command = ""
        if (data != null && deviceEntity != null) {
            val nameDevice: String = deviceEntity!!.deviceName
            // The device name is removed however the sentence spells its case.
            val textVoice: String = data.replace(nameDevice.lowercase(), "", true)
            if (TextUtils.isEmpty(textVoice)) {
                return ""
            }
            for ((key, value) in DeviceTrainCommand.mMapCommandEn)
                if (textVoice.lowercase().contains(key)) {
                    command = value
                    break
                }
            // Any outcome other than "OFF", including no match at all, becomes "ON". Null inputs
            // skip this branch and return "".
            if (command != "OFF") command = "ON";
            else command = "OFF"
        }
        return command
    }
}
