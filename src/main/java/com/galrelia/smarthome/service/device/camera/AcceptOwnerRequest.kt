/*
 * Request body with optional device id and token; accept defaults to false.
 */
package com.galrelia.smarthome.service.device.camera

data class AcceptOwnerRequest(
    val device_id: String? = null,

    val device_token: String? = null,

    val accept: Boolean? = false,
)
