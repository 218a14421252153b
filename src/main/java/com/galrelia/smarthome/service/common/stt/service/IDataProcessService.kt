/*
 * Contract for turning recognized speech text into actions. It sets the language and classifies
 * the control type. It derives a command and its target device or mode, then executes the command,
 * optionally reporting through a listener.
 */
package com.galrelia.smarthome.service.common.stt.service

import com.galrelia.smarthome.service.common.stt.ControlType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo

interface IDataProcessService {
    fun setLang(lang: String)
    fun getTypeOfControl(data: String?): ControlType?
    fun getCommand(type: ControlType, data: String?): String?
    fun getDevice(data: String?): DeviceEntity?
    fun getMode(data: String?): ModeHomeInfo?
    fun executeCommand(
        type: ControlType,
        command: String,
        data: Any?,
        listener: IExecuteListener? = null
    )

    fun dispose()
}
