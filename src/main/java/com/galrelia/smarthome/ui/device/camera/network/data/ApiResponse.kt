/*
 * Generic result wrapper: success flag, optional payload, optional code and message.
 */
package com.galrelia.smarthome.ui.device.camera.network.data

data class ApiResponse<T> constructor(
 val isSuccess: Boolean = false,
 val data: T? = null,
 val code: Int? = null,
 val message: String? = ""
)
