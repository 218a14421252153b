/*
 * Holds ten mutable integer air-purifier settings that all default to zero; @JvmOverloads gives
 * Java constructors that omit trailing arguments.
 */
package com.galrelia.smarthome.service.model.device.airpurifier

data class AirPurifierConfig @JvmOverloads constructor(
    var pwr: Int = 0,
    var mode: Int = 0,
    var spd: Int = 0,
    var humier: Int = 0,
    var anion: Int = 0,
    var lock: Int = 0,
    var timer: Int = 0,
    var time: Int = 0,
    var mute: Int = 0,
    var uv: Int = 0)
