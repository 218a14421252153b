/*
 * Fetches chart data for one device from the chart API and hands the result to the caller's
 * listener. The request carries the stored access token, the device token, the key, the time
 * window and the time unit, and ApiCallListener runs it under the executeChartSW label. The
 * wrapping listener holds the activity only weakly. It drops every callback once that activity is
 * gone or finishing, so the caller is never called back for a closed screen.
 */
package com.galrelia.smarthome.service.device.chart

import android.app.Activity

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.BaseService
import com.galrelia.smarthome.service.model.device.chart.DeviceChartResponse
import com.galrelia.smarthome.utils.AppTokenManager

import java.lang.ref.WeakReference

import retrofit2.Call

class ChartDeviceService : BaseService() {
    /**
     * Label passed to ApiCallListener for this call, and the name it reports back in callbacks.
     */
    protected val API_NAME_EXECUTE_CHART_SW = "executeChartSW"
    fun getChartDataViaApi(
        activity: Activity,
        deviceToken: String,
        keyAP: String,
        startTime: String,
        endTime: String,
        time: Int,
        timeUnit: String,
        listener: ApiResponseListener<DeviceChartResponse>
    ) {

        val weakAct = WeakReference(activity)
        val accessToken = AppTokenManager.getInstance().getAccessToken(weakAct.get())
        val call: Call<DeviceChartResponse> =
            ApiUtils.getChartService().getChartData(
                accessToken,
                deviceToken,
                keyAP,
                startTime,
                endTime,
                time,
                timeUnit
            )

        ApiCallListener.callApi(
            weakAct.get(),
            call,
            API_NAME_EXECUTE_CHART_SW,
            object : ApiResponseListener<DeviceChartResponse> {
                override fun success(
                    strApiName: String?,
                    response: DeviceChartResponse?
                ) {
                    // Callbacks can arrive after the screen has closed, and returning here keeps
                    // them from touching a released or finishing activity.
                    if (weakAct.get() == null || weakAct.get()!!.isFinishing) {
                        return
                    }
                    // A response without data gets an empty list, so the caller can iterate
                    // without a null check; a null response is passed on as null.
                    if (response?.data == null && response != null) {
                        response.data = emptyList()
                    }
                    // The response message goes in the strApiName position here, not the API
                    // label.
                    listener.success(response?.message, response)
                }

                override fun error(strApiName: String?, error: String?) {
                    if (weakAct.get() == null || weakAct.get()!!.isFinishing) {
                        return
                    }
                    // An error callback with a null name or null text is dropped without a toast
                    // and without telling the caller.
                    if (strApiName == null || error == null) {
                        return
                    }
                    // showError from BaseService displays the text before the caller's own error
                    // handler runs.
                    showError(weakAct.get() as Activity, error)
                    listener.error(strApiName, error)
                }

                override fun failure(strApiName: String?, message: String?) {
                    if (weakAct.get() == null || weakAct.get()!!.isFinishing) {
                        return
                    }
                    if (strApiName == null || message == null) {
                        return
                    }
                    showError(weakAct.get() as Activity, message)
                    listener.failure(strApiName, message)
                }
            })
    }
}
