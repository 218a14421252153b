/*
 * Builds a Command for a virtual device driven through a master switch. VirtualService finds the
 * master in listDevice by the entity's parent_uid. The master's token, device token and channel
 * links address the Command, while the virtual entity supplies the item name and device token
 * inside CommandValues.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class VirtualCommandImpl (private val oldCommand: CommandValues, private val listDevice:List<DeviceEntity>):BaseCommandImpl(){

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try{
            // A missing parent_uid is passed as an empty string; if no master is found, the
            // Command gets empty tokens.
            val device = VirtualService.getSwitchMaster(deviceEntity?.configurationGatewayClass?.parent_uid?:"", listDevice)
            val swtName=AppUtils.getValueFromKey(deviceEntity?.configurationGatewayHashMap,"item_name")
            val itemName = getCommandToken(device?.itemChannelLinkHashMap, swtName)



            return Command(device?.token?:"",
                device?.let { "" },
                itemName,
                generateCmdValue(deviceEntity),
                device?.deviceToken?:"")
        }catch (e:Exception){

        }
        return null
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?):CommandValues{
        val item_name = deviceEntity?.configurationGatewayClass?.item_name?:""
        val commandValues = this.oldCommand
        // CommandValues keeps the virtual entity's own device token, which can differ from the
        // master's token on the Command.
        commandValues.deviceToken=deviceEntity?.deviceToken?:""
        commandValues.itemName=item_name
        return commandValues
    }
}
