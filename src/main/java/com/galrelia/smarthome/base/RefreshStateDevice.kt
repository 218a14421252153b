/*
 * Returns early when the old list is null or the new list is null or empty; otherwise runs the
 * new-device refresh loop on the IO dispatcher.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.model.device.DeviceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BaseFragment.refreshStateDevice(
    oldList: List<DeviceEntity>?,
    newList: List<DeviceEntity>?
) {
    if (oldList == null) return
    if (newList == null || newList.isEmpty()) return
    withContext(Dispatchers.IO) {
        refreshStateDeviceLoop(oldList, newList)
    }
}
