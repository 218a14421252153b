/*
 * Condenses a Weather into a BasicWeatherInfo. Temperature is converted from kelvin to Celsius, so
 * 300 becomes 26.85. Humidity is truncated to an Int, and a missing city becomes empty.
 */
@file:JvmName("WeatherAsyncTaskKt")

package com.galrelia.smarthome.service.common.weather

import com.galrelia.smarthome.service.model.weather.BasicWeatherInfo
import com.galrelia.smarthome.service.model.weather.Weather

fun getBasicInfo(data: Weather?): BasicWeatherInfo? {
    if (data == null) return null

    val temp = data.temperature.temp - 273.15f
    val humidity = data.currentCondition.humidity
    val name = data.location?.city ?: ""

    return BasicWeatherInfo(temp, humidity.toInt(), name, data.lastUpdate)
}
