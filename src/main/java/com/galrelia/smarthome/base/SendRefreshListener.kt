package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.device.command.ICommandListener

/**
 * Marks the fragment's refresh command as sent once it goes out.
 */
class SendRefreshListener(private val fragment: BaseFragment) : ICommandListener {
    /**
     * Only a successful send sets the flag; a failure leaves it unchanged.
     */
    override fun onSendSuccess() {
        fragment.mSendRefreshSuccess = true
    }

    override fun onSendFailed() {

    }

}
