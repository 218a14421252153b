package com.galrelia.smarthome.service.model.device.info

/**
 * Either part may be null, so callers must handle each independently.
 */
data class DeviceProductInfo(
    val deviceInfo: DeviceDetail?,
    val properties: DeviceProperties?,
)
