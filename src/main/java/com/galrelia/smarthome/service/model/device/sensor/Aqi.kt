/*
 * Holds two nullable air-quality readings; either one may be absent.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class Aqi(
    val aqius: Int?,
    val aqicn: Int?
)
