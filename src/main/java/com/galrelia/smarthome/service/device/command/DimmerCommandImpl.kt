/*
 * Builds a Command for a dimmer from its DeviceEntity. The first entry of the link class's command
 * list is used twice. getCommand passes it with the link map to the inherited getCommandToken, and
 * generateCmdValue stores it as itemName on the constructor's CommandValues. That object is
 * mutated and returned on each call, not copied, so every returned Command holds the same
 * CommandValues instance.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues

class DimmerCommandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        return try {
            // Either a missing list or an empty one, for example command = [], gives "".
            val itemName: String = if (deviceEntity?.itemChannelLinkClass?.command != null && deviceEntity.itemChannelLinkClass!!.command!!.size > 0) deviceEntity.itemChannelLinkClass!!.command!![0] else ""
            val commandToken: String = getCommandToken(deviceEntity?.itemChannelLinkHashMap, itemName)
            val assignmentToken: String = deviceEntity?.token ?: ""
            val cmdValues: CommandValues = generateCmdValue(deviceEntity)
            val device: String = deviceEntity?.deviceToken ?: ""

            Command(assignmentToken, "", commandToken, cmdValues, device)

        } catch (ex: Exception) {
            // Exceptions thrown while building produce null instead of a Command.
            null
        }
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?): CommandValues {
        val itemName: String = if (deviceEntity?.itemChannelLinkClass?.command != null && deviceEntity.itemChannelLinkClass!!.command!!.size > 0) deviceEntity.itemChannelLinkClass!!.command!![0] else ""
        oldCommand.itemName = itemName
        return oldCommand
    }
}
