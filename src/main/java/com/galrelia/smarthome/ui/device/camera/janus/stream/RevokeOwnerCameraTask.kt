/*
 * Sends a revoke-owner request for the camera and copies the server's data flag into the
 * fragment's isPeopleOwner on success. The call is run by ApiCallListener.callApi under the name
 * "cameraRevokeOwner". This listener defines no refresh-token handler, so unlike registration it
 * does not resend the request itself.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.RevokeOwnerRequest

internal class RevokeOwnerCameraTask(
    private val activity: FragmentActivity,
    private val fragment: NewCameraFragment,
    private val accessToken: String,
    private val request: RevokeOwnerRequest
) {

    fun run() {
        val call = ApiUtils.getCameraService().cameraRevokeOwner(accessToken, request)
        ApiCallListener.callApi(activity, call, "cameraRevokeOwner", object : ApiResponseListener<CameraOwnerResponse> {
            override fun success(strApiName: String, response: CameraOwnerResponse?) {
                // Only a non-null data value is written, and a missing response or data keeps the
                // previous owner state.
                response?.data?.let { data ->
                    fragment.isPeopleOwner = data
                }
                Log.i("NewCameraFragment", "RevokeOwnerRequest success #1128: owner $activity")
            }

            // Errors go to both loggers, and neither error nor failure touches isPeopleOwner.
            override fun error(strApiName: String, error: String) {
                Logger.e("$strApiName Error: $error")
                Log.e("NewCameraFragment", "revokeOwnerCamera error #1137: $error")
            }

            override fun failure(strApiName: String, message: String) {
                Log.e("NewCameraFragment", "revokeOwnerCamera failure #1141: $message")
            }
        })
    }
}
