/*
 * Runs the one-second delayed reload inside the IO dispatcher, so onRefresh is called there.
 */
package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DeviceIrBrandFragment.reloadListOnIo() {
    withContext(Dispatchers.IO) {
        reloadListAfterDelay()
    }
}
