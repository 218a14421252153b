/*
 * Carries a type string with nullable conditioner state, a nullable active flag, and a required
 * disconnect flag.
 */
package com.galrelia.smarthome.service.model.device.air

data class AirMqttData(
	val type: String,
	val conditionerInfo: AirConditionerInfo?,
	val isActive: Boolean?,
	val isDisconnect: Boolean
)
