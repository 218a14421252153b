/*
 * Camera token with its lifetime and TURN servers; every field required.
 */
package com.galrelia.smarthome.service.device.camera

data class AuthToken(
    val janus_token: String,

    val expires_in: Int,

    val turn_servers: List<TurnServer>,
)
