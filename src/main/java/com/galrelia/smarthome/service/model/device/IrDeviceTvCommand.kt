/*
 * Names one function on a code set; every field defaults to an empty string.
 */
package com.galrelia.smarthome.service.model.device

data class IrDeviceTvCommand(
    val functionName: String = "",
    val codeSetName: String = "",
    val typeCode: String? = "",
    val brandCode: String? = "",
)
