/*
 * Wraps a list of DeviceEntity objects that Gson reads and writes under the JSON key content
 * instead of the property name.
 */
package com.galrelia.smarthome.service.model.device

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeviceAssignData(
    @Expose @SerializedName("content")
    val assignmentList: List<DeviceEntity>
)
