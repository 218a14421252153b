/*
 * Sends the user's answer to a camera ownership request and, when the answer was an acceptance
 * that the server confirms, sets the fragment's isPeopleOwner to false. The call uses the
 * fragment's own activity. Every outcome closes the fragment's process dialog.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.AcceptOwnerRequest
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse

internal class ResponseOwnerCameraTask(
    private val fragment: NewCameraFragment,
    private val accessToken: String,
    private val request: AcceptOwnerRequest
) {

    fun run() {
        val call = ApiUtils.getCameraService().cameraResponseOwner(accessToken, request)
        ApiCallListener.callApi(fragment.activity, call, "cameraResponseOwner", object : ApiResponseListener<CameraOwnerResponse> {
            override fun success(strApiName: String, response: CameraOwnerResponse?) {
                fragment.dismissProcessDialog()
                // All three checks must pass, so a declined request, a null response or a response
                // without success leaves isPeopleOwner as it was.
                if (response != null && response.success && request.accept == true) {
                    fragment.isPeopleOwner = false
                }
                Log.i("NewCameraFragment", "success #1162: cameraResponseOwner ${fragment.isPeopleOwner}")
            }

            // The dialog is dismissed on errors and failures too, so it never stays open after the
            // call ends.
            override fun error(strApiName: String, error: String) {
                Logger.e("$strApiName Error: $error")
                fragment.dismissProcessDialog()
            }

            override fun failure(strApiName: String, message: String) {
                Logger.e("$strApiName Message: $message")
                fragment.dismissProcessDialog()
            }
        })
    }
}
