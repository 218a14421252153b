/*
 * Implements camera storage operations against a remote camera API. setToken stores the access and
 * camera tokens, and the two config calls send them through CameraApiHelper.callApi and map its
 * success flag to Result.Success or Result.Error. Loading the video list always returns an error,
 * and deleting always reports success without calling the API. Tokens must be set before the
 * config calls, or the initial field values are sent instead.
 */
package com.galrelia.smarthome.ui.device.camera.storage

import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.CameraService
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.ui.device.camera.network.api.CameraApiHelper
import com.galrelia.smarthome.ui.device.camera.storage.data.CameraStorageConfig
import com.galrelia.smarthome.ui.device.camera.storage.data.Result
import com.galrelia.smarthome.ui.device.camera.storage.data.VideoData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CameraStorageServiceImpl(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val cameraService: CameraService = ApiUtils.getCameraService(),
) : CameraStorageService {

    private var accessToken: String = ""
    private var cameraToken: String = ""

    override fun setToken(accessToken: String?, cameraToken: String?) {
        super.setToken(accessToken, cameraToken)
        // A null argument keeps the previously stored token, so either token can be updated on its
        // own.
        this.accessToken = accessToken ?: this.accessToken
        this.cameraToken = cameraToken ?: this.cameraToken
    }

    override suspend fun loadVideoList(type: StorageLocation): Result<List<VideoData>> {
        return Result.Error(msg = "unsupport")
    }

    override suspend fun deleteVideo(videoList: List<VideoData>): Result<Boolean> {
        return Result.Success(true)
    }

    override suspend fun loadVideoStorageConfig(): Result<CameraStorageConfig> {
        val res = CameraApiHelper.callApi(
            requestFunc = {
                cameraService.getCameraStorageConfig(
                    accessToken = accessToken,
                    cameraToken = cameraToken
                )
            },
            apiName = "load video storage config"
        )
        // On success the data is unwrapped with !!, so a successful response must carry data or a
        // NullPointerException is thrown here.
        return if (res.success) {
            Result.Success(
                res.data!!
            )
        } else {
            Result.Error(msg = res.message)
        }
    }

    override suspend fun saveCameraStorageLocation(sdcard: Int, cloud: Int): Result<Boolean> {
        // Each Int is treated as a flag where any nonzero value means enabled; for example sdcard
        // = 1, cloud = 0 gives sdcard true and cloud false.
        val command = CameraConfigCommand(
            event = CameraConfigConst.CONFIG_STORAGE_LOCATION,
            data = CameraConfigData(
                sdcard = sdcard != 0,
                cloud = cloud != 0
            )
        )
        // The camera token goes in the request body as device_token, while the access token is
        // passed as a separate argument to the service call.
        val request = CameraConfigRequest(
            device_token = cameraToken,
            command = command
        )
        val res = CameraApiHelper.callApi(
            requestFunc = {
                cameraService.setCameraStorageLocation(
                    accessToken = accessToken,
                    config = request
                )
            },
            apiName = "set camera storage location"
        )

        return if (res.success) {
            Result.Success(true)
        } else {
            Result.Error(msg = res.message)
        }
    }
}
