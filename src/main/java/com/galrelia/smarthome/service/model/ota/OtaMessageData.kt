/*
 * Message envelope with a trans_code, a code that has no default, and an optional list of
 * OtaVersion entries.
 */
package com.galrelia.smarthome.service.model.ota

class OtaMessageData(
    val trans_code: String? = null,
    val code: Int?,
    val data: List<OtaVersion>? = null
)
