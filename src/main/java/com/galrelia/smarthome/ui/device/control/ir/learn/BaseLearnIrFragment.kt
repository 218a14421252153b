/*
 * Gives learn-IR screens a shared way to report a failure, using the generic learn error text when
 * the message is empty.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment

abstract class BaseLearnIrFragment : BaseFragment() {
    protected fun showLearnError(message : String) {
        // When the fragment is not added, nothing is shown, so getString is never called without a
        // host.
        if (isAdded) {
            var finalMessage = message
            if (finalMessage.isEmpty()) {
                finalMessage = getString(R.string.learn_error)
            }
            showError(finalMessage)
        }
    }
}
