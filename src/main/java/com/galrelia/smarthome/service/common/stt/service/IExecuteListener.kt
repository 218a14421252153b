/*
 * Callback reporting either that a command ran or which device was disconnected.
 */
package com.galrelia.smarthome.service.common.stt.service

import com.galrelia.smarthome.service.model.device.DeviceEntity

interface IExecuteListener {
    fun onExecuted()
    fun onDeviceDisconnect(device: DeviceEntity)
}
