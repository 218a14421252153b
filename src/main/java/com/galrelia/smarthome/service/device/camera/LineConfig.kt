package com.galrelia.smarthome.service.device.camera

import java.io.Serializable

/**
 * The camera's cross-line detection: whether it is on and the points of the line.
 */
data class LineConfig(
    var enable: Boolean,
    var linePosition: List<String>? = null
) : Serializable
