/*
 * Is a plain class rather than a data class, so instances compare by identity and have no copy().
 * The device may be null, and only the starting fragment string must be given.
 */
package com.galrelia.smarthome.service.event.device

import com.galrelia.smarthome.service.model.device.DeviceEntity

class MsgOpenCameraFragment(
    val deviceEntity: DeviceEntity?,
    val startFromFragment: String,
    val isWarnings: Boolean = true,
    val isPause : Boolean = false
)
