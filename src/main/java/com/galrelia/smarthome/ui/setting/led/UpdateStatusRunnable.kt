/*
 * Defers a fragment status update until run, passing the stored disconnect flag and the fixed
 * status "active".
 */
package com.galrelia.smarthome.ui.setting.led

class UpdateStatusRunnable(
    private val fragment: CoordinatorSettingFragment,
    private val isDisconnected: Boolean
) : Runnable {
    override fun run() {
        // Làm việc update trong đây
        fragment.updateStatus(isDisconnected, "active")
    }
}
