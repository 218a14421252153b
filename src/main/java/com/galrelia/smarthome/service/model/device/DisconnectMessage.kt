/*
 * Mutable title and detail text, each defaulting to an empty string.
 */
package com.galrelia.smarthome.service.model.device

data class DisconnectMessage(
    var title: String = "",
    var detail: String = ""
)
