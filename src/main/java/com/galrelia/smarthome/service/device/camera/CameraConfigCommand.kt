/*
 * Pairs an integer event code with an optional CameraConfigData payload.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraConfigCommand(
    val event: Int,

    val data: CameraConfigData? = null,
)
