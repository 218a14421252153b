/*
 * Builds a Command for a plug whose channel link is stored under "switch". getCommand resolves the
 * first linked value through getCommandToken for the Command's item name. generateCmdValue repeats
 * the lookup and writes the raw value into CommandValues.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class VsmartPlugCommandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try {
            val itemLink = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "switch")
            // A null or empty link list yields an empty item, which is still handed to
            // getCommandToken.
            val item = if (itemLink.isNullOrEmpty()) "" else itemLink[0]
            val itemName = getCommandToken(deviceEntity?.itemChannelLinkHashMap, item)
            // Empty strings replace missing entity tokens; any exception in the try is caught and
            // the method returns null.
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
        val ircommandList = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "switch")
        val ircommand = if (ircommandList.isNullOrEmpty()) "" else ircommandList[0]
        // The constructor's CommandValues is changed in place, so every call on this instance
        // rewrites itemName on the same object.
        val commandValues = this.oldCommand
        commandValues.itemName = ircommand
        return commandValues
    }
}
