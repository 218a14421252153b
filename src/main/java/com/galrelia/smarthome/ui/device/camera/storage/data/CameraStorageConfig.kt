package com.galrelia.smarthome.ui.device.camera.storage.data

/**
 * A camera's storage settings as the camera API answers them: the SD card's and the cloud's.
 */
class CameraStorageConfig(
    val sdcardConfig: CameraConfigData,
    val cloudConfig: CameraConfigData
)
