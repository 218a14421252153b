package com.galrelia.smarthome.service.device.camera

/**
 * Both fields default to null, so the request can be built empty.
 */
data class RegisterOwnerRequest(
    val device_id: String? = null, // Device UID
    val device_token: String? = null // token of user app
)
