/*
 * Runs the brand filter on the Default dispatcher, keeping search matching off the main thread.
 */
package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceIrBrandFragment.doSearchCoroutine(text : String) {
    return withContext(Dispatchers.Default) {
        filterBrands(text)
    }
}
