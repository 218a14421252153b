/*
 * Weather snapshot whose temperature, humidity, place and update text may be null.
 */
package com.galrelia.smarthome.service.model.weather

data class BasicWeatherInfo (
    var temp: Float?,
    var humd: Int?,
    var local: String? = "",
    var lastUpdate: String? = "",
)
