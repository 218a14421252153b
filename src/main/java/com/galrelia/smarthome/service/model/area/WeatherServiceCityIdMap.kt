/*
 * Reads a city id stored under the JSON key "open-weather", which isn't a valid Kotlin name.
 */
package com.galrelia.smarthome.service.model.area

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class WeatherServiceCityIdMap(
    @Expose
    @SerializedName("open-weather")
    val openWeather: String,
)
