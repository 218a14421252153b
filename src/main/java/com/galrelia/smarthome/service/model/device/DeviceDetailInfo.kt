package com.galrelia.smarthome.service.model.device

/**
 * info starts empty and can be set later; enable defaults to true.
 */
data class DeviceDetailInfo(
    val Id: Int,
    val title: String?,
    var info: String = "",
    val enable: Boolean = true
)
