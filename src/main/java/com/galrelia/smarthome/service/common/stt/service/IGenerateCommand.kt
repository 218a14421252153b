/*
 * Contract for mapping phrase text and a target device to a command string.
 */
package com.galrelia.smarthome.service.common.stt.service

import com.galrelia.smarthome.service.model.device.DeviceEntity

interface IGenerateCommand {
    fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String
}
