package com.galrelia.smarthome.service.model.ota

/**
 * Version ints, status and progress are non-nullable Int; only the string fields may be null.
 */
class OtaStateData(
    val gateway_id: String?,
    val spec_name: String?,
    val thing_token: String?,
    val from_version_int: Int,
    val to_version_int: Int,
    val from_version: String?,
    val to_version: String?,
    val status: Int,
    val progress: Int,
    val result: String?,
    val model_id: String?,
    val hardware_version: String?,
    val firmware_version: String?,
    val serial_number: String? = null,
    val sub_state: String? = null,
    val updateResult: String? = null
) {
    /**
     * The listed DeviceEntity this state belongs to, once matched; not part of the message. Typed
     * Any while DeviceEntity is left out of the build that compiles this class.
     */
    @Transient
    var deviceEntity: Any? = null
}
