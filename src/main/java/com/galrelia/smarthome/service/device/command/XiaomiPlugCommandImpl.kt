/*
 * Builds a Command that switches a plug. It takes the first item linked to the "switch" role in
 * the device's item-channel map, derives the command title from that item, and reuses the
 * CommandValues given to the constructor with its itemName overwritten. Any exception while
 * building yields null instead of a command.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class XiaomiPlugCommandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try {
            val role = "switch"

            // Becomes an empty string when the device, its map or a switch item is missing.
            val itemName =  AppUtils.getItemValueList(deviceEntity?.getItemChannelLinkHashMap(), role)?.getOrNull(0) ?: ""

            val commandTitle = getCommandToken(deviceEntity?.getItemChannelLinkHashMap(), itemName)
            val thingToken = deviceEntity?.token ?: ""
            val commandValue = generateCmdValue(deviceEntity)
            val deviceToken = deviceEntity?.deviceToken ?: ""
            return Command(thingToken, "", commandTitle, commandValue, deviceToken)
        } catch (_: Exception) {
            return null
        }
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?): CommandValues {
        val role = "switch"

        val itemName =  AppUtils.getItemValueList(deviceEntity?.getItemChannelLinkHashMap(), role)?.getOrNull(0) ?: ""

        // Mutates and returns the constructor's own instance, so every call rewrites the same
        // object's itemName.
        oldCommand.itemName = itemName
        return oldCommand
    }
}
