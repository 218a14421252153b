/*
 * Handles the result of a delete-device API call made for a BaseFragment and drives the fragment's
 * delete flow. A token refresh for "DeleteDevice" re-issues the call through callApiDelete. A
 * successful response with code 200 finishes the delete at once. A successful response with
 * another code carries a transcode that is matched against an MQTT acknowledgement, either one
 * already stored in mTempTransCode or one awaited on a background poll. Errors and failures
 * dismiss the progress dialog and show a message when isShowResult is set.
 */
package com.galrelia.smarthome.base

import android.util.Log
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.event.mqtt.MsgDeviceAck
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.searching.TranscodeCheckingSynchonized
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteDeviceListener(
    private val fragment: BaseFragment,
    private val device: DeviceEntity,
    private val isShowResult: Boolean
) : ApiResponseListener<BaseResponse<Any>> {

    /**
     * Matching on the API name means a token refresh finished for some other call does not trigger
     * a delete.
     */
    override fun refreshTokenCompleted(strApiName: String?) {
        if ("DeleteDevice" == strApiName) {
            fragment.callApiDelete(device)
        }
    }

    override fun success(
        strApiName: String,
        response: BaseResponse<Any>?
    ) {
        // Stops here when results are hidden or the fragment is no longer attached, so no fragment
        // UI method is called on a detached fragment.
        if (!isShowResult || fragment.isDestroyed || fragment.isDetached || !fragment.isAdded) {
            return
        }

        Log.i(
            "delete_device",
            "success:${response!!.isSuccess}, code:${response.code}, " +
                "trancode:${response.data?.toString()}," +
                "trancodeMqtt:${fragment.mTempTransCode}"
        )

        // For example, isSuccess true with code 200 completes the delete; isSuccess true with code
        // 202 goes to the transcode path; isSuccess false shows the delete error.
        if (response.isSuccess && response.code == 200) {
            fragment.handleDeleteDeviceComplete(device)
        } else if (response.isSuccess && response.code != 200) {
            fragment.mTransCode = response.data?.toString().orEmpty()
            TranscodeCheckingSynchonized.getInstance().setTrancodeFromServer(fragment.mTransCode)
            // A non-empty mTempTransCode means the MQTT ack arrived before this response, so it is
            // handled straight away with that code.
            if (fragment.mTempTransCode.isNotEmpty()) {
                LogUtils.d("Transcode temp has data")
                fragment.handleMqttDeviceAck(MsgDeviceAck(fragment.mTempTransCode))
            } else {
                fragment.launch {
                    withContext(Dispatchers.Default) {
                        // Wait up to 10 seconds for the server transcode to arrive over MQTT
                        var loopCount = 10
                        // The loop ends early once the server transcode is seen locally; after ten
                        // one-second polls it continues anyway.
                        while (!TranscodeCheckingSynchonized.getInstance().isExistTrancodeServerInMQTTLocal && loopCount > 0) {
                            loopCount--
                            Thread.sleep(1000)
                        }
                        // Switches back to Main before calling the fragment, using the server
                        // transcode whether or not the MQTT copy arrived.
                        withContext(Dispatchers.Main) {
                            fragment.handleMqttDeviceAck(MsgDeviceAck(fragment.mTransCode))
                        }
                    }
                }
            }
        } else {
            fragment.dismissProcessDialog()
            fragment.showError(fragment.getString(R.string.delete_device_error))
        }
    }

    override fun error(strApiName: String, error: String) {
        // Unlike success, the dialog is dismissed before the isShowResult check, so it closes even
        // when results are hidden.
        fragment.dismissProcessDialog()
        if (!isShowResult) {
            return
        }
        // The literal error "Fail" is shown as the device_deleting string instead of the raw text.
        if ("Fail" == error) {
            fragment.showError(fragment.getString(R.string.device_deleting))
        } else {
            fragment.showError(error)
        }
    }

    override fun failure(strApiName: String, message: String) {
        fragment.dismissProcessDialog()
        if (!isShowResult) {
            return
        }
        fragment.showError(message)
    }
}
