/*
 * Registers the user as owner of the camera through the camera service and drives the playback
 * screen from the result. On success the process dialog is closed. A false data flag returns to
 * live streaming when the firmware lacks cloud support. Otherwise the player is initialised, or,
 * if it is already playing with no URL active, the saved item is requested again. Error and
 * failure close the dialog on the UI thread and then show a toast or an alert.
 */
package com.galrelia.smarthome.ui.device.camera

import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.isCameraSupportCloud

import timber.log.Timber

internal suspend fun FragmentPlaybackCamera.registerOwnerCamera(accessToken: String, body: RegisterOwnerRequest) {
    ApiCallListener.callApi(activity, ApiUtils.getCameraService().cameraRegisterOwner(accessToken, body), "cameraRegisterOwner", object : ApiResponseListener<CameraOwnerResponse> {
            override fun success(strApiName: String, response: CameraOwnerResponse?) {
                dismissProcessDialog()
                // A null response or null data skips all player logic, and only the logging below
                // runs.
                response?.data?.let {
                    if (!it) {
                        if (!isCameraSupportCloud(mDevice?.properties?.firmwareVersion)) {
                            // return@let leaves the let block, so no player is started after
                            // navigating back.
                            goBackLiveStreamingScreen()
                            return@let
                        }
                    }

                    // A false flag on firmware with cloud support falls through to here, the same
                    // as a true flag.
                    if (!isPlay) {
                        initPlaybackPlayer()
                    } else {
                        Timber.d("in playing $savedPosition, ${viewModel.isPlayingUrl()}")
                        if (!viewModel.isPlayingUrl()) {
                            activity?.let {
                                // The dialog times out after 30000 ms while the item at
                                // savedPosition in the current time slot is requested.
                                showProcessDialog(timeout = 30000L)
                                viewModel.requestPlayVideoFromItemIndex(
                                    it, savedPosition, mTimeSlotIndex, false
                                )
                            }
                        }
                    }
                }
                Timber.d("CameraOwnerResponse: ${mGson.toJson(response)}")
            }

            override fun error(strApiName: String, message: String?) {
                Logger.e("Error: $message")
                activity?.let {
                    // The dialog and toast are posted with runOnUiThread and are skipped entirely
                    // when the fragment has no activity.
                    it.runOnUiThread {
                        dismissProcessDialog()
                        CustomToast.makeText(
                            activity,
                            getString(R.string.msg_permission_camera),
                            0,
                            CustomToast.TypeToast.SUCCESS
                        ).show()
                    }
                }
            }

            override fun failure(strApiName: String, message: String?) {
                Logger.e("Message: $message")
                activity?.let {
                    it.runOnUiThread {
                        dismissProcessDialog()
                        // The alert shows the server's failure message, which may be null.
                        AppUtils.showAlertMsg(
                            context,
                            getString(R.string.notification),
                            message
                        )
                    }
                }
            }
        })
}
