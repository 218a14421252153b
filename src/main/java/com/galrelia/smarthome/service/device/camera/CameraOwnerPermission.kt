/*
 * Models a permission reply where success defaults to false, but code and data must be supplied.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraOwnerPermission(
    val success: Boolean = false,
    val code: Int,
    val data: Boolean
)
