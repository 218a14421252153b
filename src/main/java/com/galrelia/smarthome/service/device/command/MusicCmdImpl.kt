/*
 * Supplies BaseSoundCmdImpl with a fixed "music" command token. The itemName is the first entry of
 * the link class's music list, or empty when that list is absent or empty. The constructor's
 * CommandValues is changed in place and returned.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandValues

class MusicCmdImpl(private val oldCommand: CommandValues) : BaseSoundCmdImpl() {
    override fun generateCmdValue(context: Context?, deviceEntity: DeviceEntity?): CommandValues {
        var musicName = deviceEntity?.itemChannelLinkClass?.getMusic()?.getOrNull(0) ?: ""
        oldCommand.itemName = musicName

        return oldCommand
    }

    override fun getCommandToken(): String {
        return "music"
    }
}
