/*
 * Pairs an old and a new gateway id, each empty unless given.
 */
package com.galrelia.smarthome.service.model.device.gw

data class ReplaceGateway(
    val oldGatewayId: String = "",
    val newGatewayId: String = ""
)
