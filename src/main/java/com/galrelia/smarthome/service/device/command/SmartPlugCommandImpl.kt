/*
 * Builds a Command for a smart plug from the device entity's channel-link map, keyed on
 * "plug1_state". getCommand takes the first linked value, resolves it through getCommandToken for
 * the Command's item name, then calls generateCmdValue, which repeats the same lookup to set the
 * item name inside CommandValues.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class SmartPlugCommandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try {
            val itemLink = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "plug1_state")
            // A null or empty list gives an empty item, which is still passed on instead of
            // stopping the build.
            val item = if (itemLink.isNullOrEmpty()) "" else itemLink[0]
            val itemName = getCommandToken(deviceEntity?.itemChannelLinkHashMap, item)
            // Token and device token fall back to empty strings when the entity is null; any
            // exception thrown while building is caught and the method returns null.
            return Command(
                    deviceEntity?.token ?: "",
                    "",
                    itemName,
                    generateCmdValue(deviceEntity),
                    deviceEntity?.deviceToken ?: ""
            )
        } catch (e: Exception) {

        }
        return null
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?): CommandValues {
        val ircommandList = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "plug1_state")
        val ircommand = if (ircommandList.isNullOrEmpty()) "" else ircommandList[0]
        // The constructor's CommandValues object is changed in place and returned, so every call
        // on this instance overwrites itemName on that same object.
        val commandValues = this.oldCommand
        commandValues.itemName = ircommand
        return commandValues
    }
}
