/*
 * Wraps a camera's night vision setting as a nullable, mutable string.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class NightVisionEnConfig(
    var en_night_vision: String? = null
) : Serializable
