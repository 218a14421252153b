/*
 * Builds a replacement Command that keeps the old command's values and device token but targets
 * the Persistence-type device in the supplied list, with "command" as both its second and third
 * arguments. Any exception while building it yields null.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.utils.AppTokenManager

class AutoCommandImpl(
    private val oldCommand: Command,
    private val mListDevice: List<DeviceEntity?>?
) : ICommandValues {

    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        return try {
            val deviceTypeToken = deviceEntity?.deviceTypeToken
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            // A null list gives an empty token. A list with no Persistence device makes first
            // throw, so getCommand returns null.
            val deviceToken =
                mListDevice?.first { it?.deviceTypeToken == ThingType.Persistence.getType() }?.token
                    ?: ""
            Command(
                deviceToken,
                "command",
                "command",
                oldCommand.commandValues,
                oldCommand.deviceToken,
            )
        } catch (e: Exception) {
            null
        }
    }
}
