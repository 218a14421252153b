/*
 * Describes one device's installed version; only id is required, and every other field defaults to
 * null.
 */
package com.galrelia.smarthome.service.model.ota

data class OtaCurrentVersion(
    val id: Int,
    val name: String? = null,
    val version: String? = null,
    val version_int: Int? = null,
    val spec_name: String? = null,
    val model_id: String? = null,
    val hardware_version: String? = null,
    val firmware_version: String? = null,
    val serial_number: String? = null,
    val thing_token: String? = null
)
