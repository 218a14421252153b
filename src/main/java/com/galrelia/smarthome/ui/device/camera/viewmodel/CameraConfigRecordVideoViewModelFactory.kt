package com.galrelia.smarthome.ui.device.camera.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.device.DeviceEntity

/**
 * Builds the recording settings view model for the camera it is given.
 */
class CameraConfigRecordVideoViewModelFactory(private val device: DeviceEntity?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CameraConfigRecordVideoViewModel(device) as T
}
