/*
 * Holds a count and a list of camera events, and nothing checks that the two agree.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraEventResult(
    val numResults: Int? = null,
    val results: List<CameraEventData>? = null
)
