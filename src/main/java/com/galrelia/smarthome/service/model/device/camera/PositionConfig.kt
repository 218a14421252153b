/*
 * Wraps a camera's position as a nullable, mutable, serializable string.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class PositionConfig(
    var position: String? = null,

) : Serializable
