/*
 * Code set description whose five fields are all nullable, with thing_token the only one that has
 * a default.
 */
package com.galrelia.smarthome.service.model.device

data class CodeSetData(
    val functionName: String?,
    val typeCode: String?,
    val brandCode: String?,
    val codeSetName: String?,
    val thing_token: String? = ""
)
