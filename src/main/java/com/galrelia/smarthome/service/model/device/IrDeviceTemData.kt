/*
 * Names a remote by a required brandCode plus an optional type, code set and function.
 */
package com.galrelia.smarthome.service.model.device

data class IrDeviceTemData @JvmOverloads constructor(
    val brandCode: String,
    val typeCode: String? = null,
    val codeSetName: String? = null,
    val functionName: String? = null,
)
