/*
 * Holds one TURN server URL with nullable username and password.
 */
package com.galrelia.smarthome.service.device.camera

data class TurnServer(
    val url: String,
    val username: String?,
    val password: String?,
)
