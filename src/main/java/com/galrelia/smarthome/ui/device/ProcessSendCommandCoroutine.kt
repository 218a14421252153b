/*
 * Sends a command to the device, but only if its gateway has a Zigbee MAC address. If the address
 * is missing, it shows an alert and stops. Otherwise it shows a progress dialog and runs the send
 * on Dispatchers.Default.
 */
package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProcessSendCommandCoroutine(private val fragment: LedInsAndVibrationFragment) {

    suspend fun run() {
        val zigbeeMacAddress = fragment.mDeviceEntity?.configurationGatewayClass?.zigbee_macaddress
        if (zigbeeMacAddress.isNullOrEmpty()) {
            AppUtils.showAlertMsg(
                fragment.context,
                fragment.getString(R.string.notification),
                fragment.getString(R.string.service_error)
            )
            return
        }
        val messError = fragment.getString(R.string.processing)
        // The dialog is set up and shown before switching dispatchers, so it is visible while
        // sendCommand runs, and run suspends until sendCommand returns.
        fragment.initProgressDialog(messError, false)
        fragment.showProcessDialog()
        withContext(Dispatchers.Default) {
            fragment.sendCommand()
        }
    }
}
