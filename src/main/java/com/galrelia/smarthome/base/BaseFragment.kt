package com.galrelia.smarthome.base

import androidx.fragment.app.Fragment
import com.google.gson.stream.MalformedJsonException
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mqtt.MsgDeviceAck
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.searching.TranscodeCheckingSynchonized
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BaseFragment : Fragment() {

    /**
     * Refresh device state.
     */
    protected suspend fun callRefreshDeviceState() = coroutineScope {
        callRefreshDeviceStateScope()
    }

    /**
     * Refresh the state of Wi-Fi devices.
     */
    protected suspend fun callRefreshDeviceWifi() = coroutineScope {
        // The enclosing coroutineScope does not return until this child coroutine completes.
        launch {
            withContext(Dispatchers.IO) {
                val strAccessToken = AppTokenManager.getInstance().getAccessToken(context)
                val mStrHomeToken = AppTokenManager.getInstance().getHomeToken(context)
                try {
                    val call = ApiUtils.getDeviceService().getAllStateWifi(
                            strAccessToken,
                            mStrHomeToken
                    )

                    ApiCallListener.callApi(
                            activity, call, "Refresh",
                            object : ApiResponseListener<BaseResponse<Any?>> {
                                override fun success(strApiName: String, response: BaseResponse<Any?>) {
                                    // Only success sets the flag; error and failure leave it as it
                                    // was.
                                    mSendRefreshSuccess = true
                                }

                                override fun error(strApiName: String, error: String) {
                                    // do nothing
                                }

                                override fun failure(strApiName: String, message: String) {
                                    // do nothing
                                }
                            })
                } catch (e: MalformedJsonException) {
                    // Only MalformedJsonException is caught; any other exception from building or
                    // starting the call reaches the scope.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Waits up to 10 seconds for the transcode to arrive over MQTT,
     * then handles the device ack on the main thread.
     */
    private suspend fun callUpdateDeviceSuccess() = withContext(Dispatchers.Default) {
        // Runs 11 passes: up to ten 1-second waits, then at nI == 0 the ack is handled even if the
        // transcode never arrived, so it is handled exactly once, after at most about 10 seconds.
        for (nI in 10 downTo 0) {
            if (!TranscodeCheckingSynchonized.getInstance().isExistTrancodeServerInMQTTLocal && nI > 0) {
                Thread.sleep(1000)
            } else {
                withContext(Dispatchers.Main) {
                    handleMqttDeviceAck(MsgDeviceAck(mTransCode))
                }
                break
            }
        }
    }
}
