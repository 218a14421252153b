/*
 * Air settings plus brand name, gateway id and thing_token; every field is nullable and defaults
 * to null, so construction with no arguments works.
 */
package com.galrelia.smarthome.service.model.device

data class IrDeviceAirDataOH(
    val codeSetName: String? = null,
    val brandName: String? = null,
    val power: String? = null,
    val gatewayId: String? = null,
    val temp: String? = null,
    val mode: String? = null,
    val fanSpeed: String? = null,
    val swingH: String? = null,
    val swingV: String? = null,
    val typeCode: String? = null,
    val brandCode: String? = null,
    val thing_token: String? = null,
)
