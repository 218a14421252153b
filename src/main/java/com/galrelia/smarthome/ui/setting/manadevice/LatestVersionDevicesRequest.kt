/*
 * A suspending extension that posts the list of spec names to the OTA service to learn the latest
 * firmware for each device. Reading the token and building the call both happen on Dispatchers.IO.
 * This request sends only the access token, with no home token. A response that carries data is
 * copied into a mutable list for handleDisplayLatestVersion. A missing response or missing data
 * clears mDeviceEntities and calls handleResponse. Errors stop the spinner and show the message,
 * and a completed token refresh for "LatestVersion" calls getLatestVersionDevices again with the
 * same specNames.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.ota.OtaLatestResponse
import com.galrelia.smarthome.service.model.ota.OtaDataRequest
import com.galrelia.smarthome.service.model.ota.SpecNameRequest
import com.galrelia.smarthome.utils.AppTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceManagementFragment.requestLatestVersionDevices(specNames: MutableList<OtaDataRequest>) {
    withContext(Dispatchers.IO) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The caller's list is wrapped unchanged as the request body.
        val requestBody = SpecNameRequest(specNames)
        val call = ApiUtils.getOtaService().refreshLatestVersion(accessToken, requestBody)
        ApiCallListener.callApi(
            activity,
            call,
            "LatestVersion",
            object : ApiResponseListener<OtaLatestResponse> {
                override fun success(strApiName: String, response: OtaLatestResponse?) {
                    // This listener's response type is nullable, so both the response and its data
                    // are checked before use.
                    if (response != null && response.data != null) {
                        handleDisplayLatestVersion(response.data?.toMutableList())
                    } else {
                        // Replacing the entity list with an empty one means handleResponse sees no
                        // devices. This branch does not stop the swipe spinner itself.
                        mDeviceEntities = ArrayList()
                        handleResponse()
                    }
                }

                override fun error(strApiName: String, error: String) {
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
                    if ("LatestVersion" == strApiName) {
                        // specNames is captured by this anonymous object, so the retry resends the
                        // original list.
                        getLatestVersionDevices(specNames)
                    }
                }
            },
        )
    }
}
