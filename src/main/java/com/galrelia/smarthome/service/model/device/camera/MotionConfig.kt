/*
 * Pairs a required motion-detection enable flag with an optional, nullable sensitivity string.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class MotionConfig(
    var enable: Boolean,
    var sensitivity: String? = null
) : Serializable
