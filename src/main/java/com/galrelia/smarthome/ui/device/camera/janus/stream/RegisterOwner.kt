/*
 * Registers this Android device as owner of the fragment's camera: it builds a request from the
 * device's Android ID and the device token, then hands the call to ApiCallListener with a listener
 * from registerOwnerListener.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.utils.AppUtils

fun registerOwner(fragment: NewCameraFragment) {
    try {
        // When the fragment has no activity, nothing is sent.
        fragment.activity?.let {
            val api = ApiUtils.getCameraService().cameraRegisterOwner(
                fragment.mAccessToken, RegisterOwnerRequest(
                    AppUtils.getAndroidId(fragment.context), fragment.mDevice.deviceToken
                )
            )
            val listener = registerOwnerListener(fragment)
            ApiCallListener.callApi(
                it, api, "cameraRegisterOwner", listener
            )
        }

    } catch (e: IllegalStateException) {
        // An IllegalStateException is only printed, so registration silently does not happen.
        e.printStackTrace()
    }
}
