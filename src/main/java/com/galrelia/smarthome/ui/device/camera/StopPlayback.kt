/*
 * Asks the camera to stop playback by sending a SET_STOP_PLAYBACK command with no parameters, on
 * the IO dispatcher. Unlike the select request, it waits for the HTTP response and only logs its
 * body. It shows no dialog or error to the user.
 */
package com.galrelia.smarthome.ui.device.camera

import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

suspend fun CameraPlaybackFragment.stopPlaybackInBackground() {
    withContext(Dispatchers.IO) {
        val deviceToken = mDevice?.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            return@withContext
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val command = CameraConfigCommand(CameraConfigConst.SET_STOP_PLAYBACK)
        val cameraConfigRequest = CameraConfigRequest(deviceToken, command)
        val call = ApiUtils.getCameraService()
            .stopPlayback(accessToken, cameraConfigRequest)
        // When stopPlayback returns null, nothing is sent.
        if (call != null) {
            // awaitResponse suspends until the server answers and throws on network failure. On a
            // non-success status the body is null, which Gson logs as "null".
            val result = call.awaitResponse()
            LogUtils.d("selectVideo " + Gson().toJson(result.body()))
        }
    }
}
