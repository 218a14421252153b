/*
 * Pairs an operator with a lux value and an index that both default to zero.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class ParamLuxSetting(
    var operator: String,
    var valueLux: Float = 0f,
    var index: Int = 0
)
