package com.galrelia.smarthome.ui.mode

import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import kotlinx.coroutines.delay

suspend fun removeAlertAfterDelay(activity: FragmentActivity) {
    // If the coroutine is cancelled during this 5-second wait, the alert is not removed. The cast
    // throws if the activity is not a DashboardActivity.
    delay(5000L)
    (activity as DashboardActivity).removeAlert()
}
