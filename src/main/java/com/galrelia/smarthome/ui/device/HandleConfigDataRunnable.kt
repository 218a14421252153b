/*
 * Holds LED level, LED ins, vibration and period values and, when run, hands them in that order to
 * the status updater.
 */
package com.galrelia.smarthome.ui.device

internal class HandleConfigDataRunnable(
    private val async: LedInsAndVibrationFragment.UpdateStatusAsync,
    private val ledLv0: Int?,
    private val ledLv1: Int?,
    private val ledLv2: Int?,
    private val ledIns0: Int?,
    private val ledIns1: Int?,
    private val ledIns2: Int?,
    private val vib: Int?,
    private val period: String?
) : Runnable {

    override fun run() {
        async.updateLedLevel(ledLv0, ledLv1, ledLv2)
        async.updateLedIns(ledIns0, ledIns1, ledIns2)
        async.updateVib(vib)
        // A null period is passed on as an empty string, while the other values go through as they
        // are, nulls included.
        async.updatePeriod(period ?: "")
    }
}
