/*
 * Builds a Command where typeCommand picks which linked channel list of the device to use. The
 * first channel in that list is mapped back to an item key to give the command token, and the
 * stored CommandValues is sent unchanged. Any exception yields null.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues

class Curtain2LayerCommandImpl(
    private val oldCommand: CommandValues,
    private val typeCommand: String
) : BaseCommandImpl() {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try {
            // Only the exact string "command1" selects command1; any other value uses command2. An
            // absent list gives an empty channel and so an empty token.
            val channelName =
                if (typeCommand == "command1") deviceEntity?.itemChannelLinkClass?.command1?.getOrNull(
                    0
                ) ?: "" else deviceEntity?.itemChannelLinkClass?.command2?.getOrNull(0) ?: ""
            val commandToken =
                getCommandToken(deviceEntity?.itemChannelLinkHashMap, channelName)
            return Command(
                deviceEntity?.token ?: "",
                typeCommand,
                commandToken,
                oldCommand,
                deviceEntity?.deviceToken ?: ""
            )
        } catch (e: java.lang.Exception) {
        }
        return null
    }
}
