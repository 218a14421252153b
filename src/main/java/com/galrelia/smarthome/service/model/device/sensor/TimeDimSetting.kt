/*
 * Holds an id, a float value and a mutable active flag, initially false.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class TimeDimSetting(
    val id: Int,
    val title: String = "",
    val value: Float,
    var isActive: Boolean = false
)
