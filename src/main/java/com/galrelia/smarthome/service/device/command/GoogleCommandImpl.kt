/*
 * Builds a Command for this device. The token lookup starts from the first value
 * AppUtils.getItemValueList returns for the "mute" key of the link map. The itemName stored on the
 * constructor's CommandValues comes instead from the first entry of the link class's volume list.
 * Because the two names are picked independently they can differ, and the shared CommandValues is
 * overwritten on every call.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class GoogleCommandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        return try {
            val volumnItemName: MutableList<String>? = AppUtils.getItemValueList(deviceEntity?.getItemChannelLinkHashMap(), "mute")
            // getOrNull(0) turns both a null list and an empty list into an empty name.
            val itemName: String = volumnItemName?.getOrNull(0) ?: ""
            val commandToken: String = getCommandToken(deviceEntity?.itemChannelLinkHashMap, itemName)
            val assignmentToken: String = deviceEntity?.token ?: ""
            val cmdValues: CommandValues = generateCmdValue(deviceEntity)
            val device: String = deviceEntity?.deviceToken ?: ""

            Command(assignmentToken, "", commandToken, cmdValues, device)

        } catch (ex: Exception) {
            // Any exception from the lookups ends in a null result.
            null
        }
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?): CommandValues {
        val volumnItemName: MutableList<String>? = deviceEntity?.itemChannelLinkClass?.volume
        val itemName: String = volumnItemName?.getOrNull(0) ?: ""
        oldCommand.itemName = itemName
        return oldCommand
    }
}
