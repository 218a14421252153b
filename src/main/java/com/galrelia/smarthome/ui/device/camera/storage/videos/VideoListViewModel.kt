/*
 * Loads and deletes camera recordings through a storage service and exposes them as LiveData for
 * the UI. Both methods launch in viewModelScope and set the shared loading flag around the service
 * call. A delete then reloads the list for the storage location that was last loaded.
 */
package com.galrelia.smarthome.ui.device.camera.storage.videos

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galrelia.smarthome.ui.device.camera.storage.CameraStorageService
import com.galrelia.smarthome.ui.device.camera.storage.CameraStorageServiceImpl
import com.galrelia.smarthome.ui.device.camera.storage.StorageLocation
import com.galrelia.smarthome.ui.device.camera.storage.data.Result
import com.galrelia.smarthome.ui.device.camera.storage.data.VideoData

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class VideoListViewModel : ViewModel() {
  private val _sdCardVideoList = MutableLiveData<List<VideoData>>()
  val sdCardVideoList: LiveData<List<VideoData>>
    get() = _sdCardVideoList

  private val _cloudVideoList = MutableLiveData<List<VideoData>>()
  val cloudVideoList: LiveData<List<VideoData>>
    get() = _cloudVideoList

  private val _loading = MutableLiveData<Boolean>()
  val loading: LiveData<Boolean>
    get() = _loading

  private val cameraService: CameraStorageService = CameraStorageServiceImpl()

  /**
   * Set by every load so that a later delete knows which list to refresh; it stays null until the
   * first load.
   */
  private var lastStorageLocation: StorageLocation? = null

  fun loadVideoList(storageLocation: StorageLocation): Job = viewModelScope.launch {
    Timber.d("load video list: $storageLocation")
    lastStorageLocation = storageLocation
    _loading.value = true
    val videoListResult = cameraService.loadVideoList(storageLocation)
    _loading.value = false
    // Any non-success result clears the list rather than keeping the previous one.
    val videoList = if (videoListResult is Result.Success) {
      videoListResult.data
    } else {
      emptyList()
    }
    // Every location other than SD_CARD is routed to the cloud list.
    if (storageLocation == StorageLocation.SD_CARD) {
      _sdCardVideoList.value = videoList
    } else {
      _cloudVideoList.value = videoList
    }
  }

  fun deleteVideoList(videoList: List<VideoData>): Job = viewModelScope.launch {
    _loading.value = true
    val result = cameraService.deleteVideo(videoList)
    _loading.value = false
    if (result !is Result.Success) {
      Timber.w("delete video list failed: $result")
    }
    // This starts a separate job in viewModelScope, so the Job returned here can finish before the
    // refreshed list arrives; with no earlier load, nothing is reloaded.
    lastStorageLocation?.let { loadVideoList(it) }
  }
}
