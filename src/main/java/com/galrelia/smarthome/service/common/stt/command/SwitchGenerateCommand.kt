/*
 * Converts a spoken switch command to "OFF" when the first key of mMapCommandEn found in it maps
 * to "OFF", and otherwise to "ON", so unrecognised text still switches the device on.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity

class SwitchGenerateCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) {
            return ""
        }
        var finalCmd = ""
        val strDeviceType = deviceEntity.deviceName
        // Because ignoreCase is set, lowercasing the name changes nothing here; if nothing remains
        // after removing the name, an empty string is returned.
        val mDataCommand = data.replace(strDeviceType.lowercase(), "", ignoreCase = true)
        if (TextUtils.isEmpty(mDataCommand)) return ""
        var mValue = ""
        for ((t, u) in DeviceTrainCommand.mMapCommandEn) {
            if (mDataCommand.lowercase().contains(t)) {
                mValue = u
                break
            }
        }
        finalCmd = if (mValue == "OFF") {
            "OFF"
        } else {
            "ON"
        }
        return finalCmd //NOSONAR
    }
}
