/*
 * Confirm handler for a singleton alert dialog that closes the camera screen: on confirm it
 * reaches the fragment through a weak reference, then on the UI thread dismisses the progress
 * dialog, resets portrait orientation and leaves the screen, catching IllegalStateException from
 * the transaction.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import com.orhanobut.logger.Logger
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.utils.SingletonAlertDialog
import java.lang.ref.WeakReference

class OnSingletonAlertDialogListener(frag: NewCameraFragment) :
    SingletonAlertDialog.AlertConfirmListener {

    /**
     * Held weakly so a pending dialog does not keep the fragment alive; once it is collected, or
     * its activity is null, confirm does nothing.
     */
    var weak: WeakReference<NewCameraFragment>? = null

    init {
        weak = WeakReference(frag)
    }

    override fun onConfirm() {
        Logger.d("OnSingletonAlertDialogListener -> Confirm action")
        if (weak?.get() != null) {
            weak?.get()?.apply {
                try {
                    activity?.runOnUiThread {
                        dismissProcessDialog()
                        try {
                            Logger.d("OnSingletonAlertDialogListener -> close popup")
                            resetScreenToPortrait()
                            // Inside DashboardActivity the fragment is popped from its parent
                            // manager at once; other hosts go back through backFragment(1).
                            if (activity is DashboardActivity) {
                                parentFragmentManager.popBackStackImmediate()
                            } else {
                                backFragment(1)
                            }
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
