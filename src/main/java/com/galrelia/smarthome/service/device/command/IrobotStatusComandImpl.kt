/*
 * Builds a Command whose item name is the first value AppUtils.getItemValueList returns for the
 * "cmd" key of the device's link map. getCommand uses that name to look up the command token.
 * generateCmdValue repeats the same lookup to set itemName on the constructor's CommandValues,
 * which is mutated and returned on every call.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppUtils

class IrobotStatusComandImpl(private val oldCommand: CommandValues) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        return try {
            val volumnItemName: MutableList<String>? = AppUtils.getItemValueList(deviceEntity?.getItemChannelLinkHashMap(), "cmd")
            val itemName: String = volumnItemName?.getOrNull(0) ?:""
            val commandToken: String = getCommandToken(deviceEntity?.itemChannelLinkHashMap, itemName).let{
                // A null or empty token from the lookup falls back to the literal "cmd", so a
                // device without a matching link still gets a non-empty token.
                if(it.isNullOrEmpty()){
                    "cmd"
                }else{
                    it
                }
            }
            val assignmentToken: String = deviceEntity?.token ?: ""
            val cmdValues: CommandValues = generateCmdValue(deviceEntity)
            val device: String = deviceEntity?.deviceToken ?: ""

            Command(assignmentToken, "", commandToken, cmdValues, device)

        } catch (ex: Exception) {
            // Any exception from the lookups or the !! free chain ends in null.
            null
        }
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?): CommandValues {
        val volumnItemName: MutableList<String>? = AppUtils.getItemValueList(deviceEntity?.getItemChannelLinkHashMap(), "cmd")
        val itemName: String = volumnItemName?.getOrNull(0) ?:""
        oldCommand.itemName = itemName
        return oldCommand
    }
}
