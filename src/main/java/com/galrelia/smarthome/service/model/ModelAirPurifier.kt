/*
 * Holds an air purifier's state as integer settings, plus the time as text.
 */
package com.galrelia.smarthome.service.model

data class ModelAirPurifier(
    val power: Int,
    val mode: Int,
    val spd: Int,
    val humidify: Int,
    val anion: Int,
    val lock: Int,
    val timer: Int,
    val time: String,
    val mute: Int,
    val uv: Int
)
