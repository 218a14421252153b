/*
 * Describes a named entry with an optional StateLocation and Aqi; location and isChoose can be
 * reassigned.
 */
package com.galrelia.smarthome.service.model.device.sensor

import java.io.Serializable

data class StateCityAqi(
    val id: String? = "",
    var location: StateLocation? = null,
    val name: String? = "",
    val aqi: Aqi? = null,
    var isChoose: Boolean = false
) : Serializable
