/*
 * Builds a Command for a cleaning device's status using the "actions#commands" channel link.
 * getCommand resolves the first linked value through getCommandToken. generateCmdValue looks up
 * the same key again and stores that raw value in the shared CommandValues.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class XiaomiCleanStatusCommandImpl (private val oldCommand: CommandValues): BaseCommandImpl() {
    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try{
            val itemLink = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "actions#commands")
            val item = if(itemLink.isNullOrEmpty()) "" else itemLink[0]
            var itemName = getCommandToken(deviceEntity?.itemChannelLinkHashMap, item)
            // When getCommandToken returns an empty string, for example because no link exists,
            // the literal key "actions#commands" becomes the item name instead.
            if(itemName.isEmpty()) itemName = "actions#commands"
            // Missing entity tokens become empty strings; any exception caught in the try makes
            // the method return null.
            return Command(deviceEntity?.token?:"",
                "",
                itemName,
                generateCmdValue(deviceEntity),
                deviceEntity?.deviceToken?:"")
        }catch (e:Exception){

        }
        return null
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?):CommandValues{
        val ircommandList=AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap,"actions#commands")
        val ircommand = if(ircommandList.isNullOrEmpty()) "" else ircommandList[0]
        // Mutates and returns the constructor's CommandValues, so repeated calls share and
        // overwrite one object.
        val commandValues = this.oldCommand
        commandValues.itemName = ircommand
        return commandValues
    }
}
