/*
 * Declares the suspend operations for listing, deleting and configuring camera video storage, each
 * returning its outcome wrapped in Result.
 */
package com.galrelia.smarthome.ui.device.camera.storage

import com.galrelia.smarthome.ui.device.camera.storage.data.CameraStorageConfig
import com.galrelia.smarthome.ui.device.camera.storage.data.Result
import com.galrelia.smarthome.ui.device.camera.storage.data.VideoData

interface CameraStorageService {
    /**
     * The default body does nothing, so an implementation that needs credentials must override it.
     */
    fun setToken(accessToken: String?, cameraToken: String?) {}
    suspend fun loadVideoList(type: StorageLocation): Result<List<VideoData>>
    suspend fun deleteVideo(videoList: List<VideoData>): Result<Boolean>
    suspend fun loadVideoStorageConfig(): Result<CameraStorageConfig>
    suspend fun saveCameraStorageLocation(sdcard: Int, cloud: Int): Result<Boolean>
}
