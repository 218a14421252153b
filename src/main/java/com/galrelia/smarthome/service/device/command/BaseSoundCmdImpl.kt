/*
 * Template for commands sent with the device's own tokens: getCommand asks the subclass for the
 * command values and the command token, then wraps them in a Command. Any exception from either
 * hook makes getCommand return null.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues

abstract class BaseSoundCmdImpl() : BaseCommandImpl() {
    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try {
            val token = deviceEntity?.token ?: ""
            val values = generateCmdValue(context, deviceEntity)
            return Command(
                token,
                "",
                getCommandToken(),
                values,
                deviceEntity?.deviceToken ?: ""
            )
        } catch (e: Exception) {
        }
        return null
    }

    protected abstract fun generateCmdValue(context: Context?, deviceEntity: DeviceEntity?): CommandValues

    protected abstract fun getCommandToken(): String
}
