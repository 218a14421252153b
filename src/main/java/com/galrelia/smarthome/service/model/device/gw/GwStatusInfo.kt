/*
 * Wraps a single nullable string, strV, so callers must handle null.
 */
package com.galrelia.smarthome.service.model.device.gw

data class GwStatusInfo(
    val strV: String?
)
