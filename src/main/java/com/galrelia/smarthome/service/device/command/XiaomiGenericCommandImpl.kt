/*
 * Builds a generic Command keyed on the "power" channel link. getCommand resolves the first linked
 * value through getCommandToken for the Command's item name. generateCmdValue performs the same
 * lookup and writes the raw value into the constructor's CommandValues.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class XiaomiGenericCommandImpl (private val oldCommand: CommandValues):BaseCommandImpl(){

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?):Command?{
        try{
            val itemLink = AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap, "power")
            // A null or empty list gives an empty item, which is still passed to getCommandToken
            // without an early exit.
            val item = if(itemLink.isNullOrEmpty()) "" else itemLink[0]
            val itemName = getCommandToken(deviceEntity?.itemChannelLinkHashMap, item)
            // Entity tokens fall back to empty strings; an exception inside the try is swallowed
            // and the method returns null.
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
        val ircommandList=AppUtils.getItemValueList(deviceEntity?.itemChannelLinkHashMap,"power")
        val ircommand = if(ircommandList.isNullOrEmpty()) "" else ircommandList[0]
        // The same CommandValues instance is changed in place and returned each time.
        val commandValues = this.oldCommand
        commandValues.itemName = ircommand
        return commandValues
    }
}
