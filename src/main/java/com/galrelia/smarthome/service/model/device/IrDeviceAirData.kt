/*
 * Carries infrared air-device settings; only power and codeSetName are required.
 */
package com.galrelia.smarthome.service.model.device

data class IrDeviceAirData @JvmOverloads constructor(
    val power: String,
    val temp: String? = null,
    val mode: String? = null,
    val fanSpeed: String? = null,
    val codeSetName: String,
    val swingH: String? = "",
    val swingV: String? = "",
    val typeCode: String? = "",
    val brandCode: String? = "",
    val functionName: String? = null
)
