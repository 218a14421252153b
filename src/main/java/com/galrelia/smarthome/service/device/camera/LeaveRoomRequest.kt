/*
 * Carries a device id and token, both optional and null by default.
 */
package com.galrelia.smarthome.service.device.camera

data class LeaveRoomRequest(
    val device_id: String? = null,
    val device_token: String? = null
)
