/*
 * Requires a code set name, brand code and type code, while homeToken alone is optional and
 * defaults to null.
 */
package com.galrelia.smarthome.service.model.device

data class CodeSetDataServer(
    val codeSetName: String,
    val brandCode: String,
    val typeCode: String,
    val homeToken: String? = null
)
