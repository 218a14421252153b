/*
 * Tells the camera which recorded video files to play back by sending a SELECT_VIDEO config
 * command on the IO dispatcher. The file names go to the device unchanged, with append set to
 * false. The outcome comes back through ApiResponseListener callbacks. Success dismisses the
 * progress dialog, and errors or failures dismiss it and show the message. After a token refresh
 * for this request, it is sent again through selectVideoPlayBack with the same names.
 */
package com.galrelia.smarthome.ui.device.camera

import android.text.TextUtils
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.utils.AppTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CameraPlaybackFragment.selectVideoPlayBackInBackground(
    videoNames: List<String>,
) {
    withContext(Dispatchers.IO) {
        val deviceToken = mDevice?.deviceToken
        // With a null or empty device token nothing is sent and no callback runs.
        if (TextUtils.isEmpty(deviceToken)) {
            return@withContext
        }
        // The token is read here on the IO thread, so a token refreshed before this call is picked
        // up.
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val cameraConfigParam = CameraConfigData(
            append = false,
            video_file_name = videoNames
        )
        val command = CameraConfigCommand(CameraConfigConst.SELECT_VIDEO, cameraConfigParam)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, command)
        val call = ApiUtils.getCameraService()
            .sendConfig(accessToken, cameraConfigRequest)
        // The API name tags this request so refreshTokenCompleted can tell its own retry apart
        // from others.
        ApiCallListener.callApi(activity, call, CameraPlaybackFragment.API_NAME_START_PLAY_BACK,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    // The constant is on the left, so a null strApiName compares as false and
                    // triggers no retry.
                    if (CameraPlaybackFragment.API_NAME_START_PLAY_BACK == strApiName) {
                        selectVideoPlayBack(videoNames)
                    }
                }

                override fun success(strApiName: String?,
                                     response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                }

                override fun error(strApiName: String?, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String?, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }
}
