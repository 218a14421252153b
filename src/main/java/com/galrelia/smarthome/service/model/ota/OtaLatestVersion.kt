/*
 * Describes an available version and its file metadata; require defaults to 1 and is the only
 * field that cannot be null.
 */
package com.galrelia.smarthome.service.model.ota

class OtaLatestVersion(
    val avaiable_at: String?,
    val name: String?,
    val require: Int = 1,
    val spec_name: String?,
    val version: String?,
    val version_int: Int?,
    val status: Int?,
    val model_id: String?,
    val hardware_version: String?,
    val firmware_version: String?,
    val serial_number: String?,
    val metadata: OtaMetaData?
)
