/*
 * Builds the IR power command for a fan from a spoken sentence. The device name is cut out of the
 * sentence and an on/off word is looked up in the shared command map. The gateway uid, codeset, IR
 * type and brand code from the device configuration then go to AvReceiverService, together with
 * the television power key code.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.device.AvReceiverService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils

class IrFanGenCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) return ""
        val deviceNameBelow = deviceEntity.deviceName.lowercase()
        // The name is matched regardless of case, so it is removed however the sentence
        // spells it.
        val dataRemoved = data.replace(deviceNameBelow, "", ignoreCase = true)
        if (TextUtils.isEmpty(dataRemoved)) return ""
        var command = ""
        for ((k, v) in DeviceTrainCommand.mMapCommandEn) {
            if (dataRemoved.lowercase().contains(k)) command = v
        }
        // Unlike the IR type and brand code, the uid and codeset are passed on as they are and may
        // be null.
        val gatewayUid = deviceEntity.configurationGatewayClass?.uid
        val irCodeSet = deviceEntity.configurationGatewayClass?.ir_codeset

        val irType = if (deviceEntity.configurationGatewayClass?.ir_type != null) {
            deviceEntity.configurationGatewayClass?.ir_type!!
        } else {
            ""
        }
        val brandId = AppUtils.getValueFromKey(
            deviceEntity.configurationGatewayHashMap,
            "brandCode"
        ) ?: ""
        return AvReceiverService().let {
            // ON and OFF map to the same power key code; any other word leaves the code empty.
            val cmd = if (command == "OFF" || command == "ON") {
                TelevisionService.IrTvCommand.POWER.command
            } else {
                ""
            }
            // A null result from the service becomes an empty string, the same value returned for
            // unusable input.
            it.generateCommandIr(gatewayUid, irCodeSet, cmd, irType, brandId, null)
                ?: ""
        }
    }
}
