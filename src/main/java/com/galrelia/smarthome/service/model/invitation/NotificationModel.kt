/*
 * Carries the fields of one notification, all optional so that any subset can be filled, and is
 * Serializable so the whole object can be passed along as one value. The data field holds a JSON
 * string that getDataMap parses into a string-to-string map on every call, with no caching.
 */
package com.galrelia.smarthome.service.model.invitation

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable

data class NotificationModel(

    val ownerLastName: String? = null,
    val inviteeId: String? = null,
    var type: String? = null,
    val ownerId: String? = null,
    val inviteeProfileImageUrl: String? = null,
    val ownerProfileImageUrl: String? = null,
    var inviteId: String? = null,
    val invitationRole: String? = null,
    val areaName: String? = null,
    val homeName: String? = null,
    val ownerUsername: String? = null,
    val inviteeUsername: String? = null,
    val inviteeFirstName: String? = null,
    val ownerFirstName: String? = null,
    var homeToken: String? = null,
    var camera_id: String? = null,
    var phones: String? = null,
    var sensors: String? = null,
    val username: String? = null,
    var title: String? = null,
    var message: String? = null,
    val data: String? = null,
    var deviceToken: String? = null,
    var numberForcedOta: Int? = null,
    var keyCheckOtp: String? = null,
    var emailSender: String? = null,
    var phoneSender: String? = null,
    var projectName: String? = null,
    var address: String? = null,
    var isForeGround: Boolean = true,
    var timeReceive: Long = 0L,
    ) : Serializable {

    /**
     * Returns null instead of throwing when data is not a JSON object whose values are plain
     * strings; Gson also gives null when data itself is null.
     */
    fun getDataMap(): Map<String, String>? {
        return try {
            val gson = Gson()
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson(data, type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Renames the JVM getter because its default name, getDataMap, would clash with the function
     * above, which has the same signature.
     */
    @get:JvmName("dataMapValue")
    val dataMap: Map<String, String>?
        get() = getDataMap()
}
