/*
 * Carries a device id, device token and owner flag; the flag defaults to true when omitted, and
 * toString leaves it out.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraOwnerRequest(
    val device_id: String? = null,
    val device_token: String? = null,
    val is_owner: Boolean? = true
) {
    override fun toString(): String {
        return "CameraConfigRequest(device_id=$device_id, device_token=$device_token"
    }
}
