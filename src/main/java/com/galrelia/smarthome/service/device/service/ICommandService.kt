/*
 * Defines the device command-sending contract, where only the five-argument doSendCmdViaApi is
 * abstract. The listener overload, doSendCommandLearnIr and setCommandName do nothing by default.
 * Both generateCommand overloads create a new IrBasicService on each call and delegate to it,
 * while generateCommandIr and isActive default to an empty string and false.
 */
package com.galrelia.smarthome.service.device.service

import android.app.Activity
import com.galrelia.smarthome.service.device.IrBasicService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.model.device.DeviceEntity

interface ICommandService {

	fun doSendCmdViaApi(activity: Activity?, channelLink: String?, command: String?,
						deviceEntity: DeviceEntity?, deviceEntities: List<@JvmSuppressWildcards DeviceEntity>?)

	fun doSendCmdViaApi(activity: Activity?, channelLink: String?, command: String?,
						deviceEntity: DeviceEntity?, deviceEntities: List<DeviceEntity>?,
						listener: ICommandListener?,
						commandType: String = "command"){}

	fun doSendCommandLearnIr(activity: Activity?, channelLink: String?, command: String?,
							 deviceEntity: DeviceEntity?,
							 listener: ICommandListener?) {}

	fun setCommandName(name: String?){}

	fun generateCommand(uid : String, brandCode : String, typeCode : String, codeSetName : String, functionName : String, clientId : String?) : String {
		return IrBasicService().generateCommandTemplateDevice(uid, brandCode, typeCode, codeSetName, functionName, clientId)
	}

	fun generateCommand(deviceToken : String?, uid : String?, codeSet : String?, isOn : Boolean,
						clientId : String? = null) : String? {
		return IrBasicService().generateCommand(deviceToken, uid, codeSet, isOn, clientId)
	}

	fun generateCommandIr(uid : String?, codeSet : String?, command: String?, typeCode: String?, brandCode: String?,
						  clientId: String?) : String{
		return ""
	}

	fun isActive(value : String?) : Boolean{
		return false
	}
}
