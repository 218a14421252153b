/*
 * Holds LED level, LED ins, vibration, on and off color and period values captured at
 * construction, and pushes them to the status updater in a fixed order when run.
 */
package com.galrelia.smarthome.ui.setting.led

class ConfigDataRunnable(
    private val statusAsync: CoordinatorSettingFragment.UpdateStatusAsync,
    private val ledLv0: Int?,
    private val ledLv1: Int?,
    private val ledLv2: Int?,
    private val ledIns0: Int?,
    private val ledIns1: Int?,
    private val ledIns2: Int?,
    private val vib: Int?,
    private val ledOn: String?,
    private val ledOff: String?,
    private val period: String?
) : Runnable {
    /**
     * No value is checked here; nulls go straight to the matching update calls.
     */
    override fun run() {
        // Làm việc update trong đây
        statusAsync.updateLedLevel(ledLv0, ledLv1, ledLv2)
        statusAsync.updateLedIns(ledIns0, ledIns1, ledIns2)
        statusAsync.updateVib(vib)
        statusAsync.updateColorOn(ledOn)
        statusAsync.updateColorOff(ledOff)
        statusAsync.updatePeriod(period)
    }
}
