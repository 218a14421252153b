/*
 * Loads and saves a camera's storage settings through a CameraStorageService and publishes the
 * results as LiveData. Each operation runs in viewModelScope and raises configLoading while it
 * works. A successful save starts a fresh load so that cameraStorageConfig shows the stored
 * choice, and failures reach the caller through an optional callback.
 */
package com.galrelia.smarthome.ui.device.camera.storage.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.ui.device.camera.storage.CameraStorageService
import com.galrelia.smarthome.ui.device.camera.storage.CameraStorageServiceImpl
import com.galrelia.smarthome.ui.device.camera.storage.data.CameraStorageConfig
import com.galrelia.smarthome.ui.device.camera.storage.data.Result
import kotlinx.coroutines.launch
import timber.log.Timber

class CameraStorageDetailViewModel : ViewModel() {
    private val cameraStorageService: CameraStorageService = CameraStorageServiceImpl()

    private val _cameraStorageConfig = MutableLiveData<CameraStorageConfig>()
    val cameraStorageConfig: LiveData<CameraStorageConfig> = _cameraStorageConfig

    private val _configLoading = MutableLiveData<Boolean>()
    val configLoading: LiveData<Boolean> = _configLoading

    fun setToken(accessToken: String, cameraToken: String) {
        cameraStorageService.apply {
            setToken(accessToken, cameraToken)
        }
    }

    fun loadCameraStorageConfig(loadFailed: ((String?) -> Unit)? = null) {
        viewModelScope.launch {
            postLoading(true)
            when (val config = cameraStorageService.loadVideoStorageConfig()) {
                is Result.Success -> {
                    // This runs on the scope's main dispatcher, so value is set directly. The !!
                    // throws if a Success carries null data.
                    _cameraStorageConfig.value = config.data!!
                }
                is Result.Error -> {
                    // takeIf turns both null and "" into null, so the callback gets null whenever
                    // the error has no usable text.
                    loadFailed?.invoke(config.message.takeIf { !it.isNullOrEmpty() })
                    Timber.d(config.exception, "load camera storage config failed: ${config.message}")
                }
            }
            // This line is reached after either branch, so loading is lowered on success and on
            // error alike.
            postLoading(false)
        }
    }

    fun saveCameraStorageLocation(
        sdcard: Int,
        cloud: Int,
        loadFailed: ((String?) -> Unit)? = null
    ) {
        viewModelScope.launch {
            postLoading(true)
            when (val result = cameraStorageService.saveCameraStorageLocation(sdcard, cloud)) {
                is Result.Success -> {
                    // Success call again load config
                    Timber.d("saveCameraStorageLocation successful, reload config")
                    // This starts a separate coroutine and leaves configLoading true. The reload
                    // lowers it when it finishes, so the indicator covers both the save and the
                    // refresh.
                    loadCameraStorageConfig()
                }
                is Result.Error -> {
                    postLoading(false)
                    loadFailed?.invoke(result.message.takeIf { !it.isNullOrEmpty() })
                    Timber.d(result.exception, "load camera storage config failed")
                }
            }
        }
    }

    private fun postLoading(loading: Boolean) {
        // value only reflects posts already delivered to the main thread. A request equal to that
        // state is dropped.
        if (loading != _configLoading.value) {
            _configLoading.postValue(loading)
        }
    }
}
