/*
 * Sends a configuration to a device over HTTPS on port 8081, then polls the device's status until
 * it reports a connection or a timeout runs out. postData reports only whether the post succeeded.
 * handleRequestData starts a CountDownTimer whose ticks each fire one status request, and
 * handleResponse turns a reply of "1" into success. isSuccess and mTimer are shared by the timer
 * callbacks and the response handler, and disposeTimer stops polling from any of them or from the
 * caller.
 */
package com.galrelia.smarthome.service.smartconfig

import android.app.Activity
import android.os.CountDownTimer
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils

class IrEstablishImpl(val activity: Activity?, val listener: IrEstablishListener?) : IrEstablishService {

    private var isSuccess = false
    private var mTimer: CountDownTimer? = null

    override fun postData(dataSend: String, ip: String) {
        val domain = "https://$ip:$PORT/mqtt_conf"
        val postData = ApiUtils.getSmartService()
            .postData(domain, dataSend)
        // Both an error reply and a transport failure map to onPostDataError, so the listener
        // cannot tell them apart.
        ApiCallListener.callApi(activity,
            postData,
            "ConfigIrSmart",
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String, response: Void?) {
                    listener?.onPostDataSuccess()
                }

                override fun error(strApiName: String, error: String) {
                    listener?.onPostDataError()
                }

                override fun failure(strApiName: String, message: String) {
                    listener?.onPostDataError()
                }

            },
            "error"
        )
    }

    override fun handleRequestData(ip: String) {
        // With a 30000 ms timeout and a 2000 ms period the timer ticks about 15 times, so at most
        // about 15 status requests go out. Their replies arrive asynchronously and may land after
        // later ticks.
        mTimer = object : CountDownTimer(TIME_OUT, PERIOD) {
            override fun onFinish() {
                disposeTimer()
                if (!isSuccess) {
                    listener?.connectMqttFail()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                if (isSuccess) {
                    disposeTimer()
                    return
                }
                getData(ip)
            }
        }
        mTimer?.start()
    }

    private fun getData(ip: String) {
        val domain = "https://$ip:$PORT/mqtt_status"
        val getData = ApiUtils.getSmartService()
            .getData(domain)

        ApiCallListener.callApi(activity,
            getData,
            "GetStatusSmart",
            object : ApiResponseListener<String> {
                override fun success(strApiName: String, response: String?) {
                    handleResponse(ip, response)
                }

                // Errors and failures are ignored here, and the next tick simply sends another
                // request.
                override fun error(strApiName: String, error: String) {
                }

                override fun failure(strApiName: String, message: String) {
                }

            },
            "error"
        )
    }

    private fun handleResponse(ip: String, data: String?) {
        // "1" ends polling with success. "0" or null means not connected yet: polling goes on, and
        // onFinish reports failure if no "1" comes. Other replies are ignored.
        if (data == "1") {
            isSuccess = true
            // Cancelling the timer keeps onFinish from running, so connectMqttFail is not reported
            // after a success.
            disposeTimer()
            listener?.connectMqttSuccess()
        } else if (data == "0" || data == null) {
            isSuccess = false
        }

    }

    override fun disposeTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    companion object {
        private const val PERIOD: Long = 2000
        private const val TIME_OUT: Long = 30000
        private const val PORT = "8081"

    }
}
