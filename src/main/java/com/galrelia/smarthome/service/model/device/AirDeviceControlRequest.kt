/*
 * Immutable air-device control request: values and metadata are untyped, and only parentThingToKen
 * has a default, which is null.
 */
package com.galrelia.smarthome.service.model.device

data class AirDeviceControlRequest(
    val commandToken: String,
    val values: Any,
    val isWifi: Boolean,
    val metadata: Any,
    val parentThingToKen: String? = null,
    val sender: String
)
