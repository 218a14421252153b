/*
 * Sends a "refresh" command for one uid through CoordinatorService on the IO dispatcher. It
 * returns early when the uid is null or the fragment is destroyed, and SendRefreshListener flags
 * the fragment once the command goes out.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.device.CoordinatorService
import com.galrelia.smarthome.service.device.CoordinatorStore
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun BaseFragment.getAllStateSw(uid:String?, device:DeviceEntity?) {
    if (uid == null)
        return
    if (isDestroyed) return

    // With no gateway password stored, the passed device is used; otherwise
    // CoordinatorStore.device is used, and a null choice ends the call.
    val deviceRefresh = if(AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()) device else  CoordinatorStore.device
    if (deviceRefresh == null)
        return
   withContext(Dispatchers.IO) {
        launch {
            LogUtils.d("Sitewhere Uid refresh: $uid  ${device?.deviceName}")
            val service = CoordinatorService()
            service.doSendCmdViaApi(activity, "", uid, deviceRefresh, null, SendRefreshListener(this@getAllStateSw), "refresh")
        }
    }
}
