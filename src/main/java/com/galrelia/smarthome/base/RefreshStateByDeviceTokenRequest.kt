/*
 * Fetches device online states from the device service using the stored access token. Each
 * device's offline flag is recorded in MapStateService, and that map is then saved through the
 * host activity. MsgGetDeviceStateNoGw carries the raw status list and is posted only when that
 * list is non-empty. MsgGetStateNoGw(true) is posted after every attempt that had a token, even
 * when the request throws, because exceptions are caught before the save and the post run.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.device.MsgGetDeviceStateNoGw
import com.galrelia.smarthome.service.event.device.MsgGetStateNoGw
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.greenrobot.eventbus.EventBus

internal suspend fun BaseFragment.refreshStateByDeviceTokenRequest(scope: CoroutineScope) {
    // Without an access token nothing runs and no event is posted.
    AppTokenManager.getInstance().getAccessToken(context)?.let { token ->
        try {
            val response = scope.async {
                ApiUtils.getKTDeviceService().checkDeviceStatus(
                    token
                )
            }.await()
            val listDeviceStatus: List<CheckDeviceStatusResponse>? = response?.data
            if (!listDeviceStatus.isNullOrEmpty()) {
                for (i in listDeviceStatus.indices) {
                    // A missing status also counts as offline: "ONLINE" gives false, while
                    // "OFFLINE", null or "" gives true.
                    val isOffline =
                        listDeviceStatus[i].status == "OFFLINE" || listDeviceStatus[i].status.isNullOrEmpty()
                    LogUtils.d("MapStateService: " + listDeviceStatus[i].thing_token + " - " + isOffline)
                    MapStateService.getInstance()
                        .putDataNoGw(listDeviceStatus[i].thing_token, isOffline)
                }
                EventBus.getDefault().post(MsgGetDeviceStateNoGw(listDeviceStatus))
            }
        } catch (_: Exception) {
        }
        activity?.let {
            MapStateService.getInstance().saveMapStateNoGw(it)
        }

        EventBus.getDefault().post(MsgGetStateNoGw(true))
    }
}
