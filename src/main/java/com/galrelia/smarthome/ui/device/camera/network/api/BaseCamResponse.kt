/*
 * Generic camera API reply; a default instance reads as a failure with code 0.
 */
package com.galrelia.smarthome.ui.device.camera.network.api

data class BaseCamResponse<T>(
    var success: Boolean = false,
    var message: String?= null,
    var code: Int = 0,
    var data: T? = null,
    var error_code: String? = null
)
