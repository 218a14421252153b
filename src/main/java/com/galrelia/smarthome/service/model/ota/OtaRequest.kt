/*
 * Mutable request whose @JvmOverloads constructor lets Java callers pass zero to three leading
 * arguments, the rest defaulting to null.
 */
package com.galrelia.smarthome.service.model.ota

data class OtaRequest @JvmOverloads constructor(
    var command: String? = null,
    var deviceToken: String? = null,
    var thingUID: String? = null
)
