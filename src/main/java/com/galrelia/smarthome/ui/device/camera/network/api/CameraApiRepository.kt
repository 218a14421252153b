/*
 * Exposes camera network calls as cold flows, each running on Dispatchers.IO. Each flow emits a
 * single BaseCamResponse from CameraApiHelper.callApi and then completes. Because callApi turns
 * failures into responses, collectors receive one value rather than an error, except on
 * cancellation.
 */
package com.galrelia.smarthome.ui.device.camera.network.api

import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusRequest
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.getAppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object CameraApiRepository {


    /**
     * Sends a CHANGE_WIFI config command; the device's own token names the target camera, and the
     * user access token authorizes the request.
     */
    fun changeWifiForCam(device: DeviceEntity, ssid: String, password: String) : Flow<BaseCamResponse<Any>> = flow {
        val publicAccessToken = device.deviceToken
        // The access token is read on each request attempt, so a retry uses the current token.
        // The SSID and the password go in the command data.
        val templateRequest = CameraConfigData(
            ssid = ssid,
            password = password
        )

        val data = CameraConfigCommand(
            event = CameraConfigConst.CHANGE_WIFI,
            data = templateRequest
        )
        // Built once outside the lambda, so a 401 retry resends the same payload.
        val request = CameraConfigRequest(publicAccessToken, data)
        val response = CameraApiHelper.callApi(
            requestFunc = { ApiUtils.getCameraService().sendConfigNew(AppTokenManager.getInstance().getAccessToken(getAppContext()), request) },
            apiName = "sendConfigNew"
        )
        emit(response)
    }.flowOn(Dispatchers.IO)

    /**
     * Queries device states with a token supplied by the caller; the reply data is a list of
     * CheckDeviceStatusResponse entries.
     */
    fun checkDeviceStatus(accessToken : String, checkDevice : CheckDeviceStatusRequest) : Flow<BaseCamResponse<List<CheckDeviceStatusResponse>>> = flow {
        val response = CameraApiHelper.callApi(
            requestFunc = {ApiUtils.getKTDeviceService().checkDeviceStateV2New( accessToken, checkDevice)},
            apiName = "checkDeviceStateV2New"
        )
        // Emits exactly one value, after callApi has finished, including any retry.
        emit(response)
    }.flowOn(Dispatchers.IO)
}
