/*
 * Mutable air-conditioner state keyed by a device token; @JvmOverloads lets Java callers omit
 * trailing defaulted fields.
 */
package com.galrelia.smarthome.service.model.device.air

data class AirConditionerInfo @JvmOverloads constructor(
	var deviceToken: String = "",
	var temp: Int = 25,
	var mode: String = "AUTO",
	var fan: String = "FAN_AU",
	var isHorSwOn: Boolean = false,
	var isVerSwOn: Boolean = false
)
