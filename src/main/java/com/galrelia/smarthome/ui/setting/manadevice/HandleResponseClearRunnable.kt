/*
 * A Runnable that clears the fragment's adapter, shows the no-device message with empty text and
 * stops the refresh spinner.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import com.galrelia.smarthome.utils.LogUtils

class HandleResponseClearRunnable constructor(private val fragment: DeviceManagementFragment) :
    Runnable {
    override fun run() {
        fragment.mAdapter?.clearAllData()
        fragment.showMsgNoDevice(true, "")
        fragment.swipeLayout?.isRefreshing = false
        LogUtils.d("handleResponse END 1")
    }
}
