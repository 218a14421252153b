/*
 * An extension that loads the home's device assignments and drives the rest of the device-screen
 * refresh. A non-empty result gets topics set on it. If device types are loaded, the list is
 * enriched with areas and device types and synced to the view model. It is then filtered into
 * mDeviceEntities. A non-empty filtered list triggers the current-version request, state-topic
 * setup and a state refresh by device token. An empty or missing list only stops the spinner and
 * calls handleResponse.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.text.TextUtils
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.utils.AppTokenManager

internal fun DeviceManagementFragment.requestListDevice() {
    val accessToken = AppTokenManager.getInstance().getAccessToken(context)
    val homeToken = AppTokenManager.getInstance().getHomeToken(context)
    // The fixed arguments 0 and 500 go to getListAssignments as they are.
    val call = ApiUtils.getDeviceService().getListAssignments(accessToken, homeToken, 0, 500)
    ApiCallListener.callApi(
        activity,
        call,
        "GetListDevice",
        object : ApiResponseListener<DeviceEntityResponse> {
            override fun success(strApiName: String?, response: DeviceEntityResponse?) {
                // A null response or null data both lead to null devices, which the check below
                // sends to the empty branch.
                var devices = if (response?.data != null) {
                    response.data.assignmentList as MutableList<DeviceEntity>
                } else {
                    null
                }
                if (!devices.isNullOrEmpty()) {
                    setTopic(devices)
                    // Enrichment is skipped until mDeviceTypes holds entries. In that case the
                    // unenriched list is filtered and nothing is synced to the view model.
                    if (!mDeviceTypes.isNullOrEmpty()) {
                        val areaRoomsEntity = getListAreaRooms()
                        val updateDevices = getUpdateAreaAndDeviceType(devices, areaRoomsEntity, mDeviceTypes!!)
                        // The enriched result is copied into a new ArrayList before syncing it
                        // under homeToken and filtering it.
                        devices = ArrayList(updateDevices)
                        mDeviceViewModel.syncDeviceEntities(homeToken, devices)
                    }
                    val newDeviceList = filterDevices(devices)!!
                    // When filtering leaves nothing, mDeviceEntities becomes empty too, so the
                    // token refresh below is skipped.
                    if (newDeviceList.isEmpty()) {
                        mDeviceEntities = newDeviceList
                        activity?.runOnUiThread {
                            swipeLayout?.isRefreshing = false
                        }
                        handleResponse()
                    } else {
                        mDeviceEntities = newDeviceList
                        // Version lookup starts before the state topics are set up. The topic
                        // setup chosen depends on whether a gateway id is present.
                        getCurrentVersionDevicesFromApi()
                        // TextUtils.isEmpty is true for both null and "", so either one selects
                        // the no-gateway setup.
                        if (TextUtils.isEmpty(mGatewayId)) {
                            initStateTopicsNoGateway()
                        } else {
                            initStateTopics()
                        }
                    }

                    // This reads mDeviceEntities, which was just set from newDeviceList in both
                    // branches. For example, three filtered devices give three tokens, and an
                    // empty filter result gives none, so the refresh is skipped.
                    val deviceTokens: List<String>? = mDeviceEntities?.map { it.deviceToken }
                    if (!deviceTokens.isNullOrEmpty()) {
                        getRefreshStateByDeviceToken(deviceTokens)
                    }
                } else {
                    activity?.runOnUiThread {
                        swipeLayout?.isRefreshing = false
                    }
                    handleResponse()
                }
            }

            override fun error(strApiName: String?, error: String) {
                // These handlers only show the message and leave the swipe spinner's state
                // unchanged.
                activity?.runOnUiThread { showError(error) }
            }

            override fun failure(strApiName: String?, message: String) {
                activity?.runOnUiThread { showError(message) }
            }

            override fun refreshTokenCompleted(strApiName: String) {
                if ("GetListDevice" == strApiName) {
                    // After a token refresh tagged "GetListDevice", the whole list load is run
                    // again through getListDevice.
                    getListDevice()
                }
            }
        },
    )
}
