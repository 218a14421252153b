/*
 * An extension on DeviceManagementFragment that asks the OTA service for the firmware currently on
 * the home's devices, using both the access token and the home token. On success, response.data
 * goes to handleCurrentVersionApi. On error or failure, the swipe spinner stops and the message is
 * shown on the UI thread. The tag "CurrentVersionFromApi" links this call to
 * refreshTokenCompleted, which issues getCurrentVersionDevicesFromApi again once a token refresh
 * finishes.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.ota.OtaCurrentVersionResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils

internal fun DeviceManagementFragment.requestCurrentVersionDevices() {
    val accessToken = AppTokenManager.getInstance().getAccessToken(context)
    val homeToken = AppTokenManager.getInstance().getHomeToken(context)
    val call = ApiUtils.getOtaService().getCurrentVersionDevices(accessToken, homeToken)
    LogUtils.d("getCurrentVersionDevicesFromApi")
    ApiCallListener.callApi(
        activity,
        call,
        "CurrentVersionFromApi",
        object : ApiResponseListener<OtaCurrentVersionResponse> {
            override fun success(strApiName: String, response: OtaCurrentVersionResponse) {
                LogUtils.d("Call update OTA all device successful")
                // Unlike the error paths, this is not posted to the UI thread, so
                // handleCurrentVersionApi runs on whichever thread ApiCallListener calls success
                // from.
                handleCurrentVersionApi(response.data)
            }

            override fun error(strApiName: String, error: String) {
                // When the fragment has no activity, nothing runs here, so the spinner is not
                // stopped and no error is shown.
                activity?.runOnUiThread {
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }
            }

            override fun failure(strApiName: String, error: String) {
                activity?.runOnUiThread {
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }
            }

            override fun refreshTokenCompleted(strApiName: String) {
                // Only a refresh reported for this call's own tag triggers the retry.
                if ("CurrentVersionFromApi" == strApiName) {
                    getCurrentVersionDevicesFromApi()
                }
            }
        },
    )
}
