/*
 * Builds a Command for a switch. The Command's item name comes from the gateway configuration's
 * "item_name" value, resolved through getCommandToken. Its CommandValues carry the first entry of
 * the entity's switch1 link list.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class SwitchCommandImpl (private val oldCommand: CommandValues):BaseCommandImpl(){

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try{
            // Unlike the key-based variants, the lookup key is read from the configuration map,
            // not the channel-link map.
            val swtName=AppUtils.getValueFromKey(deviceEntity?.configurationGatewayHashMap,"item_name")
            val itemName = getCommandToken(deviceEntity?.itemChannelLinkHashMap, swtName)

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
        // A null or empty switch1 list gives an empty item name, so the non-null assertion below
        // only runs when an element exists.
        val ircommand=if(deviceEntity?.itemChannelLinkClass?.switch1.isNullOrEmpty()) ""
        else deviceEntity?.itemChannelLinkClass?.switch1!![0]
        // Mutates and returns the constructor's object, so repeated calls share one instance.
        val commandValues = this.oldCommand
        commandValues.itemName=ircommand
        return commandValues
    }
}
