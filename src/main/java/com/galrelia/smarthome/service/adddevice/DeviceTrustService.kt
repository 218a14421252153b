/*
 * Asks the backend, through the check_device API, whether a device's identifiers are known, and
 * reports the answer through a callback rather than a return value. checkDevice turns the outcome
 * into a DeviceZigbeeCode. checkCameraDevice sends only a serial and passes back the first
 * returned MAC, or an empty string. Both methods stop before any network call when the activity is
 * null or the identifiers are empty. Otherwise they fetch an access token and hand the call to
 * ApiCallListener, and each branch of the shown listeners calls actionDone once.
 */
package com.galrelia.smarthome.service.adddevice

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.DeviceValidResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import android.app.Activity
import java.lang.ref.WeakReference

class DeviceTrustService(val mContext: Activity?) {

    companion object {
        private const val API_CHECK_DEVICE = "check_device"
    }

    /**
     * The verdict given to checkDevice callers. Success needs a successful response with a
     * non-empty data list. Unknown covers a missing activity, no identifiers, or an empty or
     * unsuccessful answer. Error covers a null body and the error and failure callbacks.
     */
    enum class DeviceZigbeeCode {
        Success,    //Đây là thiết bị tin cậy
        Unknown,    //Không tìm thấy đuôi mã này
        Error       //Lỗi khi check mã
    }
    fun checkDevice(serial: String? = "",
                    mac: String? = "",
                    actionDone: (DeviceZigbeeCode) -> Unit) {
        LogUtils.e("Check device trust with serial is: $serial   " +
                "and mac is: $mac")
        mContext ?: run {
            actionDone(DeviceZigbeeCode.Unknown)
            return
        }

        // The call is skipped only when both values are null or empty, so a serial alone or a MAC
        // alone is enough to query.
        if (serial.isNullOrEmpty() && mac.isNullOrEmpty()) {
            actionDone(DeviceZigbeeCode.Unknown)
            return
        }

        val accessToken = AppTokenManager.getInstance().getAccessToken(WeakReference(mContext).get())
        // A null MAC is sent as an empty string, while a null serial is passed through unchanged.
        val checkCall = ApiUtils.getDeviceService().checkDeviceValid(accessToken, serial, mac ?: "")
        ApiCallListener.callApi(mContext, checkCall, API_CHECK_DEVICE, object : ApiResponseListener<DeviceValidResponse> {
            override fun success(strApiName: String, response: DeviceValidResponse?) {
                response ?: run {
                    actionDone(DeviceZigbeeCode.Error)
                    return
                }
                val isSuccess = response.isSuccess
                val dataValid = response.data
                // For example, isSuccess true with one data entry gives Success, but isSuccess
                // true with an empty list gives Unknown, not Error.
                if (isSuccess &&
                        dataValid != null &&
                        dataValid.isNotEmpty()) {
                    actionDone(DeviceZigbeeCode.Success)
                    return
                }
                actionDone(DeviceZigbeeCode.Unknown)
                return
            }

            override fun error(strApiName: String, error: String) {
                actionDone(DeviceZigbeeCode.Error)
            }

            override fun failure(strApiName: String, message: String) {
                actionDone(DeviceZigbeeCode.Error)
            }

        })
    }
    /**
     * An empty string stands for every unsuccessful outcome, so callers cannot tell a network
     * error apart from an unknown serial.
     */
    fun checkCameraDevice(serial: String? = "", actionDone: (String) -> Unit) {
        LogUtils.e("Check device trust with serial is: $serial")
        mContext ?: run {
            actionDone("")
            return
        }

        if (serial.isNullOrEmpty()) {
            actionDone("")
            return
        }

        val accessToken = AppTokenManager.getInstance().getAccessToken(WeakReference(mContext).get())

        val checkCall = ApiUtils.getDeviceService().checkDeviceValid(accessToken, serial, "")
        ApiCallListener.callApi(mContext, checkCall, API_CHECK_DEVICE, object : ApiResponseListener<DeviceValidResponse> {
            override fun success(strApiName: String, response: DeviceValidResponse?) {
                response ?: run {
                    actionDone("")
                    return
                }
                val isSuccess = response.isSuccess
                val dataValid = response.data
                if (isSuccess &&
                    dataValid != null &&
                    dataValid.isNotEmpty()) {
                    // Only the first entry is read. If its macAddress is null, the caller gets the
                    // same empty string as on failure.
                    val validInfo = dataValid.firstOrNull()
                    val mac = validInfo?.macAddress ?: ""
                    actionDone(mac)
                    return
                }

                actionDone("")
                return
            }

            override fun error(strApiName: String, error: String) {
                actionDone("")
            }

            override fun failure(strApiName: String, message: String) {
                actionDone("")
            }

        })
    }
}
