/*
 * Registers the current device as this phone's owner of the camera and acts on the answer.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.ui.device.camera.CameraFunctionFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils

/**
 * The request pairs the Android ID with the device token and is sent with the fragment's access
 * token through ApiCallListener. If the server says this phone is the owner, it stops any
 * recording, mutes local and remote audio, turns off reconnection, marks the stream as not visible
 * and opens CameraFunctionFragment in the container of the fragment's parent view. If not, it
 * shows a no-permission toast. An error shows an error toast, and a failure shows an alert dialog.
 * In every branch that reaches the UI, the progress dialog is dismissed first.
 */
fun registerCameraOwner(fragment: NewCameraFragment, activity: FragmentActivity) {
    val request =
        RegisterOwnerRequest(AppUtils.getAndroidId(fragment.context), fragment.mDevice.deviceToken)
    ApiUtils.getCameraService().cameraRegisterOwner(
        fragment.mAccessToken,
        request
    ).apply {
        ApiCallListener.callApi(
            activity,
            this,
            "cameraRegisterOwner",
            object : ApiResponseListener<CameraOwnerResponse> {
                override fun success(strApiName: String, response: CameraOwnerResponse?) {
                    fragment.dismissProcessDialog()
                    // A null response or null data leaves the progress dialog dismissed but
                    // changes nothing else.
                    response?.apply {
                        data?.let { newValue ->
                            fragment.isPeopleOwner = newValue
                            Log.i(
                                "NewCameraFragment",
                                "buttonSettingClicked success #2006: isPeopleOwner: ${fragment.isPeopleOwner}  isRecording: ${fragment.isRecording}"
                            )
                            if (fragment.isPeopleOwner) {
                                // The owner flag stays updated even when this early return skips
                                // the navigation.
                                if (!fragment.isNoChildrenFragmentOver) return
                                if (fragment.isRecording) {
                                    // Recording is stopped in the video room first and then in the
                                    // fragment's own state. The false argument is passed straight
                                    // through to stopRecording.
                                    fragment.videoRoomTest?.stopRecording()
                                    fragment.stopRecording(false)
                                }
                                fragment.videoRoomTest?.setAudioRemote(false)
                                fragment.videoRoomTest?.setAudioLocal(false)
                                // Reconnection is turned off and the stream is marked not visible,
                                // so the hidden stream stays quiet while the settings screen
                                // covers it.
                                fragment.shouldTryReconnect = false
                                fragment.isCurrentVisible = false
                                // The settings fragment goes into the same container that holds
                                // this fragment's view, which needs requireView to succeed. It
                                // carries a fixed tag that other code can look it up by.
                                FragmentUtils.addFragment(
                                    fragment.parentFragmentManager,
                                    CameraFunctionFragment.newInstance(
                                        fragment.mDevice,
                                        "NewCameraFragment"
                                    ),
                                    (fragment.requireView().parent as ViewGroup).id,
                                    true,
                                    tag = "CameraFunctionFragment"
                                )
                            } else {
                                fragment.showNoPermissionToast()
                            }
                        }
                    }
                }

                override fun error(strApiName: String, error: String) {

                    Log.e("NewCameraFragment", "error #2036: $strApiName Error: $error")
                    activity.let { activity ->
                        try {
                            // Both failure paths post their UI work through runOnUiThread, because
                            // these callbacks may arrive on another thread. If the fragment has
                            // already lost its activity, nothing is shown and the dialog is not
                            // dismissed.
                            fragment.activity?.runOnUiThread {
                                fragment.dismissProcessDialog()
                                CustomToast.makeText(
                                    activity,
                                    error,
                                    Toast.LENGTH_SHORT,
                                    CustomToast.TypeToast.ERROR
                                ).show()
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            Logger.d("Exception " + e.localizedMessage)
                        }
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    Log.e("NewCameraFragment", "failure #2050: $strApiName Message: $message")
                    activity.let { activity ->
                        try {
                            fragment.activity?.runOnUiThread {
                                fragment.dismissProcessDialog()
                                // The alert gets an OnSingletonAlertDialogListener built around
                                // the fragment, which handles how the dialog is answered.
                                AppUtils.showAlertMsg(
                                    fragment.context,
                                    fragment.getString(R.string.notification),
                                    message,
                                    OnSingletonAlertDialogListener(fragment)
                                )
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            Logger.d("Exception " + e.localizedMessage)
                        }
                    }
                }
            })
    }
}
