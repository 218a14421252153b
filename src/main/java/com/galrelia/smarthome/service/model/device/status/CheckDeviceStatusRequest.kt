package com.galrelia.smarthome.service.model.device.status

/**
 * Request body cho API kiểm tra thông tin thiết bị
 */
data class CheckDeviceStatusRequest (
    var deviceTokens : List<String>? = null
)
