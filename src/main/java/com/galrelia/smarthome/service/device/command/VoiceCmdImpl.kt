/*
 * Supplies the voice-specific parts of a sound command to BaseSoundCmdImpl. It provides a fixed
 * "voice" command token and CommandValues whose item name is the first voice channel link, or
 * empty when there is none.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandValues

class VoiceCmdImpl(private val oldCommand: CommandValues) : BaseSoundCmdImpl() {

    override fun generateCmdValue(context: Context?, deviceEntity: DeviceEntity?): CommandValues {
        val ircommand = if (deviceEntity?.itemChannelLinkClass?.voice.isNullOrEmpty()) ""
        else deviceEntity?.itemChannelLinkClass?.voice!![0]
        // Mutates and returns the constructor's shared object.
        val commandValues = this.oldCommand
        commandValues.itemName=ircommand
        return commandValues
    }


    override fun getCommandToken(): String {
        return "voice"
    }
}
