/*
 * Holds a success flag, an optional error code and message, and a Boolean data value that defaults
 * to false.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraOwnerResponse(
    val success: Boolean = false,
    val errorCode: String? = null,
    val message: String? = null,
    val data: Boolean? = false
)
