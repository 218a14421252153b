/*
 * Waits five seconds, then removes the dashboard alert; the activity must be a DashboardActivity,
 * or the cast throws.
 */
package com.galrelia.smarthome.ui.mode

import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import kotlinx.coroutines.delay

internal suspend fun removeAlertAfterDelay(act: FragmentActivity) {
    delay(5000)
    (act as DashboardActivity).removeAlert()
}
