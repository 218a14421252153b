/*
 * Sends a register-owner request for the camera through the camera service with the given access
 * token. ApiCallListener.callApi runs the call under the name "cameraRegisterOwner" and reports to
 * exactly one listener callback. A successful response's data flag is copied into the fragment's
 * isPeopleOwner. A completed token refresh starts the whole request again through the fragment.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest

internal class RegisterOwnerCameraTask(
    private val activity: FragmentActivity,
    private val fragment: NewCameraFragment,
    private val accessToken: String,
    private val request: RegisterOwnerRequest
) {

    fun run() {
        val call = ApiUtils.getCameraService().cameraRegisterOwner(accessToken, request)
        ApiCallListener.callApi(activity, call, "cameraRegisterOwner", object : ApiResponseListener<CameraOwnerResponse> {
            override fun refreshTokenCompleted(strApiName: String) {
                Logger.d("$strApiName registerOwnerCamera")
                // The name is checked so a refresh reported for another API call does not resend
                // this request, which carries the same accessToken and request held by this task.
                if ("cameraRegisterOwner" == strApiName) {
                    fragment.registerOwnerCamera(accessToken, request)
                }
            }

            override fun success(strApiName: String, response: CameraOwnerResponse?) {
                // A null response or null data leaves isPeopleOwner at its previous value.
                response?.data?.let {
                    fragment.isPeopleOwner = it
                }
                Log.i("NewCameraFragment", "registerOwnerCamera success #1103 isPeopleOwner : ${fragment.isPeopleOwner}")
            }

            // Errors and failures are only logged, so isPeopleOwner is left unchanged.
            override fun error(strApiName: String, error: String) {
                Logger.e("Error: $error")
            }

            override fun failure(strApiName: String, message: String) {
                Logger.e("Message: $message")
            }
        })
    }
}
