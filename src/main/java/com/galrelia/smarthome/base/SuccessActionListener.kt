/*
 * Adapts a plain lambda to the dialog confirm listener, running it each time onConfirmed is
 * called.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.ui.dialog.AcceptDialog

class SuccessActionListener(private val action: () -> Unit) :
    AcceptDialog.DialogConfirmListener{
    override fun onConfirmed() {
        action()
    }

}
