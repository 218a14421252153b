/*
 * Routes command results back to the fragment. On success it closes the progress dialog, shows a
 * success alert and resets the fragment's change state. On failure it only hands an error message
 * to showError.
 */
package com.galrelia.smarthome.ui.setting.led

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.utils.AppUtils

class SendCommandSwAsyncListener(private val fragment: CoordinatorSettingFragment) : ICommandListener {
    override fun onSendSuccess() {
        fragment.dismissProcessDialog()
        AppUtils.showAlertMsg(
            fragment.context,
            fragment.getString(R.string.notification),
            fragment.getString(R.string.send_command_success)
        )
        fragment.resetStateChange()
    }

    override fun onSendFailed() {
        fragment.showError(fragment.getString(R.string.send_command_error))
    }
}
