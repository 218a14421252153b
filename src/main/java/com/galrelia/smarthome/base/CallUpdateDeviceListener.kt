/*
 * Handles the result of the "UpdateDevice" call for one device name. A success with code 200
 * closes the progress dialog and shows the success dialog. A success with another code stores the
 * response data as the fragment's transcode, then either finishes at once when the
 * environment-sensor transcode is already known from MQTT, or continues through the ack path or
 * callUpdateDeviceSuccess. Unsuccessful responses, errors and failures show an error, using the
 * device-name-exists string when the message contains "existed".
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceSuccess
import com.galrelia.smarthome.service.event.mqtt.MsgDeviceAck
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.mqtt.TrancodeEnvironmentSensor
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.searching.TranscodeCheckingSynchonized
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class CallUpdateDeviceListener(
    private val fragment: BaseFragment,
    private val name: String,
    private val device: DeviceEntity?
) : ApiResponseListener<BaseResponse<Any>> {

    override fun refreshTokenCompleted(strApiName: String?) {
        // Only a token refresh for this same API name repeats callUpdateDevice with the same name
        // and device.
        if ("UpdateDevice" == strApiName) {
            fragment.callUpdateDevice(name, device)
        }
    }

    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
        // Results arriving after the fragment is gone are dropped, since getString and the dialogs
        // below need an attached fragment.
        if (fragment.isDestroyed || fragment.isDetached || !fragment.isAdded) return
        if (response!!.isSuccess && response.code == 200) {
            fragment.dismissProcessDialog()
            val msg = fragment.getString(R.string.update_device_success)
            fragment.showDialogUpdateSuccess(device, msg, name)
        } else if (response.isSuccess && response.code != 200) {
            // Null data gives an empty transcode, which is still passed on to
            // TranscodeCheckingSynchonized.
            fragment.mTransCode = response.data?.toString() ?: ""
            TranscodeCheckingSynchonized.getInstance().setTrancodeFromServer(fragment.mTransCode)
            // The environment-sensor shortcut applies only to code 0 on the environment config
            // screen, and only for a device with a non-empty gateway id.
            if (response.code == 0 && fragment.isScreenConfigEnv()) {
                val gwId = device?.gatewayId
                if (gwId != null && gwId.isNotEmpty()) {
                    TrancodeEnvironmentSensor.getInstance().setTrancodeFromServer(fragment.mTransCode)
                    if (TrancodeEnvironmentSensor.getInstance().isExistTrancodeServerInMQTTLocal) {
                        TrancodeEnvironmentSensor.getInstance().reset()
                        fragment.removeAllDialog()
                        EventBus.getDefault().post(MsgUpdateDeviceSuccess(device))
                        return
                    }
                }
            }

            LogUtils.d("Device $name transcode: ${fragment.mTransCode}")
            // A non-empty mTempTransCode is fed to handleMqttDeviceAck as a MsgDeviceAck;
            // otherwise callUpdateDeviceSuccess runs in the fragment's coroutine scope with this
            // listener.
            if (fragment.mTempTransCode.isNotEmpty()) {
                fragment.handleMqttDeviceAck(MsgDeviceAck(fragment.mTempTransCode))
            } else {
                fragment.launch {
                    fragment.callUpdateDeviceSuccess(this@CallUpdateDeviceListener)
                }
            }
        } else {
            fragment.dismissProcessDialog()
            val errorMessage = response.message ?: ""
            if (errorMessage.lowercase(Locale.getDefault()).contains("existed")) {
                fragment.showError(fragment.getString(R.string.device_name_exist))
            } else fragment.showError(response.message ?: "")
        }
    }

    override fun error(strApiName: String?, error: String?) {
        fragment.dismissProcessDialog()
        if ((error ?: "").lowercase(Locale.getDefault()).contains("existed")) {
            fragment.showError(fragment.getString(R.string.device_name_exist))
        } else fragment.showError(error ?: "")
    }

    override fun failure(strApiName: String?, message: String?) {
        fragment.dismissProcessDialog()
        if ((message ?: "").lowercase(Locale.getDefault()).contains("existed")) {
            fragment.showError(fragment.getString(R.string.device_name_exist))
        } else fragment.showError(message ?: "")
    }
}
