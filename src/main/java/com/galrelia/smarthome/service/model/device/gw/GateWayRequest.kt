/*
 * Holds a gateway id, platform MQTT host, port and credentials, an optional area token and name,
 * and SSL defaulting to off.
 */
package com.galrelia.smarthome.service.model.device.gw

data class GateWayRequest(
    val gatewayId: String,
    val platformMqttHost: String,
    val platformMqttPort: String,
    val platformMqttUsername: String,
    val platformMqttPassword: String,
    val areaToken: String?,
    val areaName: String?,
    val ssl: Boolean = false
)
