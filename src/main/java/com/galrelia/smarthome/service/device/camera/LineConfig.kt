package com.galrelia.smarthome.service.device.camera

import java.io.Serializable

/**
 * The line-crossing detection of a camera: whether it is on and the points of its line.
 */
data class LineConfig(
    var enable: Boolean = false,
    var linePosition: List<String>? = null
) : Serializable
