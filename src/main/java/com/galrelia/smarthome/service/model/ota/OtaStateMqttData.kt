/*
 * Envelope pairing a trans_code and a type with one OtaStateData payload, all nullable.
 */
package com.galrelia.smarthome.service.model.ota

class OtaStateMqttData(
    val trans_code: String?,
    val data: OtaStateData?,
    val type: String?
)
