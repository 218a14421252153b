/*
 * Waits one second on the IO dispatcher, then calls onRefresh from there to reload the list.
 */
package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reload list
 */
internal suspend fun TestCommandFragment.reloadListBody() {
    withContext(Dispatchers.IO) {
        delay(1000) // Wait 1 second before reloading
        onRefresh()
    }
}
