/*
 * Refreshes the online or offline state of synced devices on the IO dispatcher. It reads the
 * access token and filters mListSyncDevices down to tokens of devices that are neither IR nor
 * virtual. It queries their state, records each result in MapStateService, saves that map and
 * posts MsgGetStateNoGw.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.event.device.MsgGetStateNoGw
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

suspend fun BaseFragment.refreshDeviceStateInIo() {
    withContext(Dispatchers.IO) {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        // Without a token it returns before saving the state map or posting the event.
        if (token == null) {
            return@withContext
        }

        // Only devices that are neither IR nor virtual and have a token are queried
        val listDeviceToken = mListSyncDevices!!
            .filter { device ->
                val type = device.getDeviceTypeToken().orEmpty()
                type != ThingType.IrDevice.type &&
                    type != ThingType.VirtualDevice.type &&
                    device.getDeviceToken().orEmpty().isNotEmpty()
            }
            .map { device -> device.getDeviceToken() }

        try {
            val stateResponse = async {
                getStateDevice(token, listDeviceToken)
            }

            // The async call is awaited at once, so the request runs sequentially; a null response
            // or null data leaves the map unchanged.
            val response = stateResponse.await() as BaseResponse<List<CheckDeviceStatusResponse>>?
            val stateList = response?.data
            if (!stateList.isNullOrEmpty()) {
                for (item in stateList) {
                    // A device counts as offline when its status is "OFFLINE" or missing; for
                    // example, "ONLINE" stores false.
                    MapStateService.getInstance().putDataNoGw(
                        item.thing_token,
                        item.status == "OFFLINE" || item.status.isNullOrEmpty()
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            // API exceptions are only logged, so saving and the event below still run.
            LogUtils.e("state api error socket")
        }

        activity?.let { context ->
            MapStateService.getInstance().saveMapStateNoGw(context)
        }
        // The event is posted with true even when the state request threw.
        EventBus.getDefault().post(MsgGetStateNoGw(true))
    }
}
