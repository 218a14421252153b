/*
 * Bundles untyped values with a target deviceThingUid and an optional command and clientId.
 */
package com.galrelia.smarthome.service.model.device

data class IrDeviceControlRequest @JvmOverloads constructor(
    val values: Any,
    val deviceThingUid: String,
    val command : String? = null,
    val clientId : String? = null,
)
