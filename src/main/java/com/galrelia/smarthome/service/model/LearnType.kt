/*
 * Maps learnable appliance kinds, TV, AC and fan, to codes.
 */
package com.galrelia.smarthome.service.model

enum class LearnType(@get:JvmName("type") val type: String) {
    Television("TV"),
    AirConditioner("AC"),
    Fan("FAN");
    fun getType() = type
}
