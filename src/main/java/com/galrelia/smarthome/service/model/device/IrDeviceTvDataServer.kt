/*
 * Infrared TV code-set request fields with brand, gateway and token values.
 */
package com.galrelia.smarthome.service.model.device

import java.util.UUID

/**
 * Omitting transCode fills it with a new random UUID string for each instance.
 */
data class IrDeviceTvDataServer(
    val functionName: String? = "",
    val codeSetName: String?,
    var brandName: String? = "",
    var gateway: String? = "",
    var thingToken: String? = "",
    var typeCode: String? = "",
    var brandCode: String? = "",
    var isRaw: String = "1",
    var transCode: String = UUID.randomUUID().toString(),
)
