package com.galrelia.smarthome.service.model

/**
 * Values are uppercase abbreviations, for example Television maps to "TV".
 */
enum class LearnType(val type: String) {
    Television("TV"),
    AirConditioner("AC"),
    Fan("FAN")
}
