/*
 * Nested notification details with separate bodyVi and bodyEn texts; every field is nullable and
 * defaults to null.
 */
package com.galrelia.smarthome.service.model.setting

data class NotificationInfo (
    val type: String? = null,
    val homeToken: String? = null,
    val data: String? = null,
    val title: String? = null,
    val bodyVi: String? = null,
    val bodyEn: String? = null,
    val results: String? = null
)
