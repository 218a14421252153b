/*
 * Reports a command-send result back to the fragment held by its async owner. On success it
 * dismisses the progress dialog, shows an alert and then resets the change state. On failure it
 * shows an error.
 */
package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.utils.AppUtils

internal class SendCommandSwAsyncListener(private val async: LedInsAndVibrationFragment.SendCommandSwAsync) :
    ICommandListener {

    override fun onSendSuccess() {
        async.fragment.dismissProcessDialog()
        AppUtils.showAlertMsg(
            async.fragment.context,
            async.fragment.getString(R.string.notification),
            async.fragment.getString(R.string.send_command_success)
        )
        // resetStateChange runs only on success, and onSendFailed leaves that state as it was.
        async.fragment.resetStateChange()
    }

    override fun onSendFailed() {
        async.fragment.showError(async.fragment.getString(R.string.send_command_error))
    }
}
