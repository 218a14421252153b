/*
 * Mutable holder of air purifier readings and settings; every field defaults to zero, so an
 * instance can be built empty and filled in later.
 */
package com.galrelia.smarthome.service.model.device.airpurifier

data class AirPurifierInfo(
    var pwr: Int = 0,
    var pm25: Float = 0f,
    var temp: Float = 0f,
    var humi: Float = 0f,
    var smel: Float = 0f,
    var lux:Int = 0,
    var aqi: Int = 0,
    var mode: Int = 0,
    var spd: Int =0,
    var humier: Int = 0,
    var anion: Int = 0,
    var mute: Int = 0,
    var lock: Int  = 0,
    var timer: Int = 0,
    var time: Int  = 0,
    var warn: Int  = 0,
    var uv: Int  = 0


)
