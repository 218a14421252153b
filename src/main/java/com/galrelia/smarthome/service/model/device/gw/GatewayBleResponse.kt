/*
 * Plain class, so no value equality; defaults are E -1 and empty strings.
 */
package com.galrelia.smarthome.service.model.device.gw

class GatewayBleResponse(
    val E: Int = -1,
    val M: String = "",
    val IP: String = ""
)
