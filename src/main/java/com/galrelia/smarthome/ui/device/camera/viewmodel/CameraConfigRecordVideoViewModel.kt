/*
 * Holds one camera device entity whose motion and line detection settings a screen reads and edits
 * in memory; the setters do nothing when any nested config is null. getDetailDevice fetches the
 * device again with the user's access token and, on success, replaces the held entity before
 * calling back.
 */
package com.galrelia.smarthome.ui.device.camera.viewmodel

import android.app.Activity
import android.content.Context

import androidx.lifecycle.ViewModel

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppTokenManager

import timber.log.Timber

class CameraConfigRecordVideoViewModel(private var mDevice: DeviceEntity?) : ViewModel() {
    val deviceEntity get() = mDevice

    val motionConfigEnable: Boolean
        get() = mDevice?.configCamera?.motionConfig?.enable ?: false

    fun setMotionConfig(enable: Boolean?, sensitivity: String?) {
        // A null enable argument is stored as false, while a null sensitivity is stored as null.
        mDevice?.configCamera?.motionConfig?.enable = enable ?: false
        mDevice?.configCamera?.motionConfig?.sensitivity = sensitivity
    }

    val lineConfigPosition: List<String>?
        get() = mDevice?.configCamera?.lineConfig?.linePosition

    fun setLineConfigPosition(pointList: List<String>?) {
        // Setting positions always turns line detection on, even when the list passed is null or
        // empty.
        mDevice?.configCamera?.lineConfig?.enable = true
        mDevice?.configCamera?.lineConfig?.linePosition = pointList
    }

    fun getDetailDevice(activity: Activity, context: Context, action: ((DeviceEntity?) -> Any?)) {
        val deviceToken = mDevice?.deviceToken
        // Without a device token no request is made and the callback never runs.
        if (deviceToken.isNullOrEmpty()) return

        val userToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().getDetailDevice(userToken, deviceToken)
        Timber.d("Call get device detail")
        ApiCallListener.callApi<BaseResponse<DeviceEntity>>(
            activity,
            call, "DetailDevice",
            object : ApiResponseListener<BaseResponse<DeviceEntity>> {
                override fun success(strApiName: String?, response: BaseResponse<DeviceEntity>?) {
                    Timber.d("Call get device detail - success")
                    // A null or unsuccessful response leaves mDevice unchanged and skips the
                    // callback; error and failure below do the same.
                    if (response != null) {
                        if (response.isSuccess) {
                            // After this, the getters and setters act on the fetched entity, not
                            // the one passed to the constructor.
                            mDevice = response.data
                            action.invoke(response.data)
                        }
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    Timber.e(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    Timber.e(message ?: "")
                }
            })
    }
}
