/*
 * Camera auth result: success flag, optional message and optional AuthToken payload.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraAuthResponse(
    val success: Boolean = false,

    val message: String? = null,

    val data: AuthToken? = null
)
