/*
 * Contract for sending a named command over a channel to a device, with an optional listener for
 * the outcome.
 */
package com.galrelia.smarthome.service.common.stt.service

import com.galrelia.smarthome.service.model.device.DeviceEntity

interface IExecuteDeviceService {
    fun setCommandName(name: String)
    fun sendCommand(
        device: DeviceEntity,
        channelName: String,
        command: String,
        callback: IExecuteListener?
    )

    fun dispose()
}
