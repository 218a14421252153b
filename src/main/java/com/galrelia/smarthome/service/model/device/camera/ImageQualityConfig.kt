/*
 * Wraps a camera's image quality setting as a nullable, mutable string.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class ImageQualityConfig(
    var image_quality: String? = null
) : Serializable
