package com.galrelia.smarthome.ui.device.camera.storage.data

/**
 * One storage of a camera (SD card or cloud) as the storage-setting answer gives it: status 1 is
 * on, 0 off, below 0 not available (no card); the sizes are in megabytes.
 */
class CameraConfigData(
    val status: Int = 0,
    val usedData: Long = 0,
    val totalData: Long = 0
) {
    val isEnable: Boolean
        get() = status == 1
    val isDisable: Boolean
        get() = status < 0
}
