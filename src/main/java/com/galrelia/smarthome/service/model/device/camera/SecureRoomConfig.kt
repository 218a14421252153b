/*
 * Serializable holder for a single nullable pin string, defaulting to null.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class SecureRoomConfig (
    var pin: String? = null
): Serializable
