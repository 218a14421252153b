/*
 * Shows a processing dialog, disables the button only when internet is connected, then runs
 * sendCommand on the IO dispatcher and suspends until it returns.
 */
package com.galrelia.smarthome.ui.setting.led

import com.galrelia.smarthome.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoordinatorSettingFragment.processSendCommand() {
    initProgressDialog(getString(R.string.processing), false)
    showProcessDialog()
    if (isConnectedInternet()) {
        disableButton()
    }
    withContext(Dispatchers.IO) {
        sendCommand()
    }
}
