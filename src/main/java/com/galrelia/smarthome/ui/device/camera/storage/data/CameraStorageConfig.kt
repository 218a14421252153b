package com.galrelia.smarthome.ui.device.camera.storage.data

import com.galrelia.smarthome.service.device.camera.CameraConfigData

/**
 * A camera's storage settings as the camera API answers them: the SD card's and the cloud's.
 */
class CameraStorageConfig(
    val sdcardConfig: CameraConfigData,
    val cloudConfig: CameraConfigData
)
