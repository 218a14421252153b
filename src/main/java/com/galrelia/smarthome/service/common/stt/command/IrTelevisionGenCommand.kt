/*
 * Builds an IR command for a television from a spoken sentence. After the device name is removed,
 * the television command map picks a word, which is reduced to power, volume up or volume down.
 * That code is passed to TelevisionService along with the gateway uid, codeset, IR type and brand
 * code from the device configuration. An empty string means nothing usable.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils

class IrTelevisionGenCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) return ""
        val deviceNameBelow = deviceEntity.deviceName.lowercase()
        // ignoreCase lets the lowercased name match however the sentence capitalises it; a
        // sentence holding only the name becomes empty and returns at once.
        val dataRemoved = data.replace(deviceNameBelow, "", ignoreCase = true)
        if (TextUtils.isEmpty(dataRemoved)) return ""
        var command = ""
        // There is no break, so the last matching key in map iteration order sets the command.
        for ((k, v) in DeviceTrainCommand.mMapCommandTelevision) {
            if (dataRemoved.lowercase().contains(k)) command = v
        }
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
        return TelevisionService().let {
            // Map values are compared with the service's own command strings, so only ON, OFF and
            // the two volume commands pass. ON and OFF both become the power code, and anything
            // else becomes an empty code.
            val cmd = if (command == "OFF" || command == "ON") {
                TelevisionService.IrTvCommand.POWER.command
            } else if (command == TelevisionService.IrTvCommand.VOLUME_UP.command) {
                TelevisionService.IrTvCommand.VOLUME_UP.command
            } else if (command == TelevisionService.IrTvCommand.VOLUME_DOWN.command) {
                TelevisionService.IrTvCommand.VOLUME_DOWN.command
            } else {
                ""
            }
            // A null result is returned as an empty string.
            it.generateCommandIr(gatewayUid, irCodeSet, cmd, irType, brandId, null)
                ?: ""
        }
    }
}
