/*
 * Pairs a camera command with the device token and device id it is addressed to.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraConfigRequest(
    val device_token: String? = null,
    val command:CameraConfigCommand? = null,
    val device_id:String? = null
) {
    override fun toString(): String {
        // Omits device_id.
        return "CameraConfigRequest(device_token=$device_token, command=${command?.toString()}"
    }
}
