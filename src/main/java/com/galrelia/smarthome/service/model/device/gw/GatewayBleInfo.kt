/*
 * Holds an Ssid and Password; Ctype defaults to 60 when omitted.
 */
package com.galrelia.smarthome.service.model.device.gw

data class GatewayBleInfo(
    val Ctype: Int = 60,
    val Ssid: String,
    val Password: String,
)
