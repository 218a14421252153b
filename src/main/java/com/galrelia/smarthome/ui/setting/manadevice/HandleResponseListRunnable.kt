/*
 * A Runnable that stops the refresh spinner. For an empty list it clears the adapter and shows the
 * no-device message. Otherwise it hides the message and passes a mutable copy of the list to
 * addDatas.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.LogUtils

class HandleResponseListRunnable constructor(
    private val fragment: DeviceManagementFragment,
    private val list: List<DeviceEntity>,
    private val text: String
) :
    Runnable {
    override fun run() {
        fragment.swipeLayout?.isRefreshing = false
        if (list.isEmpty()) {
            fragment.mAdapter?.clearAllData()
            fragment.showMsgNoDevice(true, text)
        } else {
            fragment.showMsgNoDevice(false, text)
            fragment.mAdapter?.addDatas(list.toMutableList())
        }
        LogUtils.d("handleResponse END 2")
    }
}
