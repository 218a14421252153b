package com.galrelia.smarthome.service.model.weather

/**
 * The weather at a place: where, the current condition and its icon, the temperature (Kelvin)
 * and when it was fetched.
 */
class Weather {
    var location: Location? = null
    var currentCondition = CurrentCondition()
    var temperature = Temperature()
    var iconData: String? = null
    var lastUpdate: String = ""

    class CurrentCondition {
        var icon: String? = null
        var humidity: Float = 0f
    }

    class Temperature {
        var temp: Float = 0f
    }
}
