/*
 * Builds an IR command for a device by using AirService to find the IR controller on the device's
 * bridge and that controller's channel link. getCommand resolves the command token from the
 * controller's item-to-channel map. It then fills the stored CommandValues with the device's
 * identifiers and wraps everything in a Command addressed to the controller's tokens. The
 * CommandValues given to the constructor is the same object that is changed and returned on every
 * call.
 */
package com.galrelia.smarthome.service.device.command

import android.content.Context
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues

open class BaseIrCommandImpl(
    private val oldCommand: CommandValues, private val devices: List<DeviceEntity>
) : ICommandValues {
    override fun getCommand(context: Context?, deviceEntity: DeviceEntity?): Command? {
        try {
            // A missing gateway class or bridge id gives an empty bridge id, which is still passed
            // to the controller lookups.
            val bridgeId = deviceEntity?.configurationGatewayClass?.bridge_id ?: ""
            val irController =
                AirService.getInstance().getIrController(bridgeId, devices)
            val irControllerChannelLink =
                AirService.getInstance().getIrControllerChannelLink(bridgeId, devices)
            val commandToken: String = getCommandToken(
                irController?.itemChannelLinkHashMap, irControllerChannelLink
            )
            return Command(
                irController?.token ?: "",
                "",
                commandToken,
                generateCmdValue(deviceEntity),
                irController?.deviceToken ?: ""
            )
        } catch (e: Exception) {
        }
        // Reached when any step above throws; the exception is dropped and callers get null
        // instead of a Command.
        return null
    }

    private fun generateCmdValue(deviceEntity: DeviceEntity?): CommandValues {
        val bridgeId = deviceEntity?.configurationGatewayClass?.bridge_id ?: ""
        val irControllerChannelLink =
            AirService.getInstance().getIrControllerChannelLink(bridgeId, devices)
        // Writes into the constructor's CommandValues, so anyone else holding that object sees
        // these fields change after each getCommand.
        oldCommand.thingUID = deviceEntity?.configurationGatewayClass?.uid ?: ""
        oldCommand.itemName = irControllerChannelLink
        oldCommand.deviceToken = deviceEntity?.deviceToken ?: ""
        return oldCommand
    }

    // Returns the first key whose linked channels are exactly [channelLink], or "" if none.
    fun getCommandToken(
        itemChannelLinkMap: java.util.HashMap<String, List<String>>?,
        channelLink: String?
    ): String {
        var commandToken = ""
        if (itemChannelLinkMap != null && itemChannelLinkMap.isNotEmpty() && !channelLink.isNullOrEmpty()) {
            commandToken = itemChannelLinkMap.filter {
                it.value == listOf(channelLink)
            }.keys.firstOrNull() ?: ""
        }
        return commandToken
    }
}
