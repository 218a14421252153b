/*
 * Waits one second, then on the main thread resets the fragment's process and shows the error, if
 * the fragment is still attached.
 */
package com.galrelia.smarthome.ui.device.addble

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun AddGatewayBleFragment.showErrorAfterDelay(msg: String) {
    delay(1000)
    withContext(Dispatchers.Main) {
        if (!isDetached && isAdded) {
            resetProcess()
            showErrorProcess(msg)
        }
    }
}
