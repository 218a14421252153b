/*
 * Every field is nullable and defaults to null, so any of them may be absent; data holds a nested
 * NotificationInfo.
 */
package com.galrelia.smarthome.service.model.setting

data class NotificationData (
    val createdAt: String? = null,
    val id: String? = null,
    val title: String? = null,
    val body: String? = null,
    val data: NotificationInfo? = null
)
