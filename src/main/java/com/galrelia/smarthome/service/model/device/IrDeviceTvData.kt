/*
 * A data class holding an infrared TV code-set selection together with its brand, type, gateway
 * and token values.
 */
package com.galrelia.smarthome.service.model.device

/**
 * codeSetName has no default, so every caller must pass it, even as null.
 */
data class IrDeviceTvData(
    val functionName: String? = "",
    val codeSetName: String?,
    var typeCode: String? = "",
    var brandCode: String? = "",
    var brandName: String? = "",
    var confirm: String? = "",
    var gatewayId: String? = "",
    var homeToken: String? = "",
    var thing_token: String? = "",
    val clientId: String? = null
)
