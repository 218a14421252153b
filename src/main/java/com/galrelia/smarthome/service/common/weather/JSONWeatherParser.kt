/*
 * Builds one Weather from the JSON text, reading fields with opt calls so that missing parts fall
 * back to defaults.
 */
package com.galrelia.smarthome.service.common.weather

import com.galrelia.smarthome.service.model.weather.Location
import com.galrelia.smarthome.service.model.weather.Weather
import org.json.JSONObject

/**
 * Reads the current-weather answer of OpenWeatherMap: place, icon, temperature (Kelvin) and
 * humidity.
 */
object JSONWeatherParser {

    fun getWeather(data: String?): Weather? {
        // Any other text that is not a JSON object makes the JSONObject constructor throw.
        if (data.isNullOrEmpty()) return null
        val json = JSONObject(data)
        val weather = Weather()
        val coord = json.optJSONObject("coord")
        val sys = json.optJSONObject("sys")
        // Without coord or sys the numbers are 0 and country is null; a missing name gives city as
        // an empty string.
        weather.location = Location(
            longitude = coord?.optDouble("lon", 0.0)?.toFloat() ?: 0f,
            latitude = coord?.optDouble("lat", 0.0)?.toFloat() ?: 0f,
            sunset = sys?.optLong("sunset") ?: 0,
            sunrise = sys?.optLong("sunrise") ?: 0,
            country = sys?.optString("country"),
            city = json.optString("name")
        )
        // Only the first weather entry is read; without it the icon keeps its initial value.
        json.optJSONArray("weather")?.optJSONObject(0)?.let {
            weather.currentCondition.icon = it.optString("icon")
        }
        json.optJSONObject("main")?.let {
            weather.temperature.temp = it.optDouble("temp", 0.0).toFloat()
            weather.currentCondition.humidity = it.optDouble("humidity", 0.0).toFloat()
        }
        return weather
    }
}
