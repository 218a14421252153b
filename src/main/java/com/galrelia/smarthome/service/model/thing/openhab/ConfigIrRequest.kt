/*
 * IR configuration carrying the hardware ID under two spellings; brand code and toggle have
 * defaults, while metadata is nullable but must be passed.
 */
package com.galrelia.smarthome.service.model.thing.openhab

data class ConfigIrRequest(
    var hardwareId: String = "",
    var hardwareid: String = "",
    val ir_type: String,
    val ir_model: String,
    val ir_codeset: String,
    val brandCode: String? = "",
    val toggle: Boolean? = false,
    val metadata: String?
)
