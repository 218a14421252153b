/*
 * Waits one second without blocking a thread, then calls the fragment's onRefresh.
 */
package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.delay

internal suspend fun DeviceIrBrandFragment.reloadListAfterDelay() {
    delay(1000)
    onRefresh()
}
