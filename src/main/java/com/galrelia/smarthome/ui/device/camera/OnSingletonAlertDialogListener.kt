/*
 * Keeps the playback fragment only through a weak reference, so the dialog listener does not hold
 * the fragment in memory, and leaves onConfirm empty for subclasses of this open class to
 * override.
 */
package com.galrelia.smarthome.ui.device.camera

import com.galrelia.smarthome.utils.SingletonAlertDialog
import java.lang.ref.WeakReference

open class OnSingletonAlertDialogListener(frag: FragmentPlaybackCamera) : SingletonAlertDialog.AlertConfirmListener {
    var weak: WeakReference<FragmentPlaybackCamera> = WeakReference(frag)

    override fun onConfirm() {
    }
}
