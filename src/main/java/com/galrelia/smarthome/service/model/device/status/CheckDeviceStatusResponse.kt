package com.galrelia.smarthome.service.model.device.status

/**
 * Response model mapping với phản hồi của API kiểm tra thông tin thiết bị
 */
data class CheckDeviceStatusResponse(
    var thing_token : String? = null,
    var status : String? = null,
    var deviceTokens : List<String>? = null
)
