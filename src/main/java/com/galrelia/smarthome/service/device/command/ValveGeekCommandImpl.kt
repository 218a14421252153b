/*
 * Builds a Command for a valve device using the channel link stored under "data". getCommand
 * resolves the first linked value through getCommandToken for the Command's item name.
 * generateCmdValue looks up the same key again and writes that raw value into the shared
 * CommandValues.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class ValveGeekCommandImpl (private val oldCommand: CommandValues):BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try{
            val itemLink = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "data")
            // With no "data" link, an empty item is passed to getCommandToken rather than
            // aborting.
            val item = if(itemLink.isNullOrEmpty()) "" else itemLink[0]
            val itemName = getCommandToken(deviceEntity?.itemChannelLinkHashMap, item)

            // Missing entity tokens become empty strings; an exception anywhere in the try makes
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
        val ircommandList=AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap,"data")
        val ircommand = if(ircommandList.isNullOrEmpty()) "" else ircommandList[0]
        // The same CommandValues instance from the constructor is mutated and returned on every
        // call.
        val commandValues = this.oldCommand
        commandValues.itemName = ircommand
        return commandValues
    }
}
