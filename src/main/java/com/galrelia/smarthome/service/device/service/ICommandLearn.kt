/*
 * Contract for building IR learning payloads. generateCommandLearn and generateCommandLearnSw
 * return data objects, while generateCommandConfirm returns a serialised string or null.
 * BaseLearnService implements all three and turns null text arguments into empty strings for the
 * learn builders.
 */
package com.galrelia.smarthome.service.device.service

import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer

interface ICommandLearn {
	fun generateCommandLearn(thingToken: String?, codeSet: String?,
							 command : String?,  typeCode: String?,brandCode: String?,
							 brandName: String?,
							 clientId : String? = null) : IrDeviceTvData

	fun generateCommandLearnSw(thingToken: String?,codeSet: String?,
							   command: String?,brandName: String?,gatewayId:String?, typeCode: String?, brandCode: String? = "") : IrDeviceTvDataServer

	fun generateCommandConfirm(confirm : String,
							   gatewayId : String,
							   codeSet: String?, typeCode: String?,brandName: String?, homeToken : String) : String?

}
