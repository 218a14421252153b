/*
 * Wraps a single nullable string payload, empty when constructed without arguments.
 */
package com.galrelia.smarthome.service.model.device.learn

data class ConfigIrResponse(
    val data: String? = ""
)
