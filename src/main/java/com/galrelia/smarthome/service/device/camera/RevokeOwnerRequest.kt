package com.galrelia.smarthome.service.device.camera

/**
 * Same shape as RegisterOwnerRequest; both fields default to null.
 */
data class RevokeOwnerRequest(
    val device_id: String? = null, // Device UID
    val device_token: String? = null // token of user app
)
