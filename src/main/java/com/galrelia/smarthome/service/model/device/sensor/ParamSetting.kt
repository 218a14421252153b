/*
 * Holds a low and a high float alongside the sdt string; nothing can be reassigned.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class ParamSetting(
    val sdt: String,
    val valueLow: Float,
    val valueHigh: Float
)
