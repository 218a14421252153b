/*
 * Holds one error-message record: a code, endpoint and method details, and message text in
 * separate message_vi and message_en fields.
 */
package com.galrelia.smarthome.service.model.error

/**
 * Every property is nullable and defaults to null, so any subset of fields can build an instance.
 */
data class ErrorMessage(
    val id: Int? = null,
    val project_shortname: String? = null,
    val group_name: String? = null,
    val code: Int? = null,
    val message: String? = null,
    val created_time: String? = null,
    val updated_time: String? = null,
    val created_by: String? = null,
    val updated_by: String? = null,
    val status: Int? = null,
    val endpoint: String? = null,
    val method: String? = null,
    val error_code: String? = null,
    val message_vi: String? = null,
    val message_en: String? = null
)
