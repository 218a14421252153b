/*
 * Finds devices present in the new list but not in the old one, then requests a state refresh for
 * each. The detected set passes through DeviceUtils.filterDevices, and a null result ends the
 * work. Without a stored gateway password, callRefreshDeviceWifi is called once instead. Otherwise
 * each device is refreshed by a uid, with calls spaced 100 ms apart. A virtual device uses its
 * switch master's uid, an IR device uses its controller's uid, and any other device uses its own.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.delay

internal suspend fun BaseFragment.refreshStateDeviceLoop(
    oldList: List<DeviceEntity>,
    newList: List<DeviceEntity>
) {
    val oldListIds = oldList.map {
        it.token
    }.toMutableList()
    val newListIds = newList.map {
        it.token
    }.toMutableList()
    // Keeps only tokens found in both lists; for example, old [a,b] and new [b,c] leave [b], so
    // only c is detected.
    newListIds.retainAll(oldListIds)

    val listDetection = HashSet<DeviceEntity>()
    listDetection.addAll(newList.filter {
        !newListIds.contains(it.token)
    }.toMutableList())
    val listDetect = DeviceUtils.filterDevices(listDetection.toMutableList()) ?: return
    val check = AppTokenManager.getInstance().getGatewayPw(context) ?: ""
    if (check.isEmpty()) {
        callRefreshDeviceWifi()
    } else {
        listDetect.forEachIndexed { _, item ->
            var uid = ""
            LogUtils.d("Name Uid refresh: ${item.deviceName}")
            val deviceType = item.deviceTypeToken ?: ""
            if (deviceType == ThingType.VirtualDevice.type) {
                val parentUid = item.configurationGatewayClass?.parent_uid ?: ""
                // A device whose switch master or IR controller is absent from mListSyncDevices is
                // skipped, and no refresh call is made for it.
                val switchMaster =
                    VirtualService.getSwitchMaster(parentUid, mListSyncDevices)
                        ?: return@forEachIndexed
                uid = switchMaster.configurationGatewayClass?.uid ?: ""
            } else if (deviceType == ThingType.IrDevice.type) {
                val bridgeId = item.configurationGatewayClass?.bridge_id ?: ""
                val irController = AirService.getInstance().getIrController(
                    bridgeId, mListSyncDevices
                ) ?: return@forEachIndexed
                uid = irController.configurationGatewayClass?.uid ?: ""
            } else {
                uid = item.configurationGatewayClass?.uid ?: ""
            }
            callRefreshDevice(uid)
            delay(100)
        }
    }
}
