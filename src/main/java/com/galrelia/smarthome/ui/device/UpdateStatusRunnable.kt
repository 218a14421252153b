/*
 * Passes an "active" status to the fragment with the shared disconnected flag, where a null flag
 * counts as false.
 */
package com.galrelia.smarthome.ui.device

import kotlin.jvm.internal.Ref

internal class UpdateStatusRunnable(
    private val async: LedInsAndVibrationFragment.UpdateStatusAsync,
    private val isDisconnected: Ref.ObjectRef<*>
) : Runnable {

    override fun run() {
        async.fragment.updateStatus(isDisconnected.element as Boolean? == true, "active")
    }
}
