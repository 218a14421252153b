/*
 * Groups device identity fields; the first four must be given, even as null, while vendor and
 * mac_address default to null.
 */
package com.galrelia.smarthome.service.model.ota

class OtaDataRequest(
    val firmware_version: String?,
    val hardware_version: String?,
    val model_id: String?,
    val serial_number: String?,
    val vendor: String? = null,
    val mac_address: String? = null
)
