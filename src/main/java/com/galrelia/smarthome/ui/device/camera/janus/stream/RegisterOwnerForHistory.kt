/*
 * Asks the camera service whether this phone is the owner of the device and opens the history
 * screen according to the answer. Owners go straight to history. Non-owners go to history only
 * when the firmware supports cloud storage, and then only after a warning dialog unless that
 * warning was turned off; otherwise they see a no-permission toast. Errors show a toast and
 * failures show an alert. Each outcome dismisses the progress dialog, except when the response
 * carries no data.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.ui.dialog.ConfirmWithCheckDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.isCameraSupportCloud

internal fun registerOwnerForHistory(activity: FragmentActivity, fragment: NewCameraFragment) {
        val apiService = ApiUtils.getCameraService()
            // The request pairs this phone's Android ID with the camera's device token, and the
            // call is authorised with the fragment's access token.
            val registerOwnerRequest = RegisterOwnerRequest(
            AppUtils.getAndroidId(fragment.context), fragment.mDevice.deviceToken
        )

        val callGetCams =
            apiService.cameraRegisterOwner(fragment.mAccessToken, registerOwnerRequest)

        // The API name passed here is the strApiName each callback receives and logs.
        ApiCallListener.callApi(
            activity, callGetCams, "cameraRegisterOwner", object : ApiResponseListener<CameraOwnerResponse?> {
                override fun success(strApiName: String, response: CameraOwnerResponse?) {
                    fragment.dismissProcessDialog()
                    // With no data, the progress dialog is dismissed but no navigation, toast or
                    // ownership update happens, so isPeopleOwner keeps its earlier value.
                    if (response?.data == null) {
                        return
                    }
                    val isOwner = response.data
                    // Storing ownership here also affects PowerSaveReceiver, which acts only when
                    // isPeopleOwner is true.
                    fragment.isPeopleOwner = isOwner
                    fragment.dismissProcessDialog()
                    Log.i("NewCameraFragment", "success #2128: isPeopleOwner: ${fragment.isPeopleOwner} ")

                    if (isOwner) {

                        fragment.gotoHistory()

                    } else {
                        val version = fragment.mDevice.properties.firmwareVersion
                        // A missing firmware version is checked as an empty string.
                        val isCloud = isCameraSupportCloud(version ?: "")
                        if (isCloud) {
                            // The stored value defaults to true, so the warning appears until the
                            // user opts out.
                            val showWarning = PreferencesUtiles.getSpBoolean(
                                fragment.requireContext(),
                                "CAM_SHOW_WARNING_CLOUD",
                                true
                            )
                            if (showWarning) {
                                val dialog = ConfirmWithCheckDialog.newInstance(
                                    fragment.getString(R.string.notification),
                                    fragment.getString(R.string.hide_sdcard_video_warning),
                                    fragment.getString(R.string.not_show_again),
                                    fragment.getString(R.string.continuee),
                                    fragment.getString(R.string.cancel)
                                )
                                { onClicked: Boolean, isNotShowCheck: Boolean ->

                                    if (onClicked) {
                                        // Storing the negation means that ticking the
                                        // not-show-again box saves false, so the next non-owner
                                        // visit skips the dialog; on cancel nothing is saved and
                                        // history does not open.
                                        PreferencesUtiles.setSpBoolean(
                                            fragment.requireContext(),
                                            "CAM_SHOW_WARNING_CLOUD",
                                            !isNotShowCheck
                                        )

                                        fragment.gotoHistory()
                                    }
                                }
                                // The dialog is attached to the child fragment manager, so it
                                // belongs to this fragment rather than to the activity.
                                dialog.show(fragment.childFragmentManager, "CAM")
                            } else {
                                fragment.gotoHistory()
                            }

                        } else {
                            // Non-owners on firmware without cloud support never reach history.
                            fragment.showNoPermissionToast()
                        }
                    }
                }

                override fun error(strApiName: String, error: String) {
                    Log.e("NewCameraFragment", "$strApiName Error: $error")
                    try {
                        // Dismissal and the toast run on the UI thread, and if the fragment has no
                        // activity, neither runs.
                        fragment.activity?.runOnUiThread(java.lang.Runnable {
                                fragment.dismissProcessDialog()
                            CustomToast.makeText(activity, error, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR)
                                .show()
                            })

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.d("Exception " + e.localizedMessage)
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    Log.e("NewCameraFragment", "failure  $strApiName Message: $message")
                    try {
                        // As with errors, nothing is shown when the activity is null; the alert
                        // carries the failure message under the notification title.
                        fragment.activity?.runOnUiThread {
                                fragment.dismissProcessDialog()
                            AppUtils.showAlertMsg(
                                fragment.context,
                                fragment.getString(R.string.notification),
                                message,

                                    OnSingletonAlertDialogListener(fragment)

                            )
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("NewCameraFragment", "failure #2202:Exception ${e.localizedMessage} ")
                    }
                }
            })
}
