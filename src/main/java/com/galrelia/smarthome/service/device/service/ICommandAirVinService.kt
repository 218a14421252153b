/*
 * Extends the general command service contract with one setter for a command type string.
 */
package com.galrelia.smarthome.service.device.service

interface ICommandAirVinService : ICommandService{

	fun setTypeCommand(type : String)
}
