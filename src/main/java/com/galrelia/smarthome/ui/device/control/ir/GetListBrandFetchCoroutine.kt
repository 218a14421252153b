/*
 * Loads the normal and customer brand lists concurrently and hands both results to processData.
 */
package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun DeviceIrBrandFragment.fetchBrands(scope: CoroutineScope, type: String) {
    try {
        // Both requests start before either await, so they run in parallel.
        val deferred1 = scope.async { getlistNormal(type) }
        val deferred2 = scope.async { getlistCustomer(type) }

        val result1 = deferred1.await()
        val result2 = deferred2.await()
        processData(result1, result2)
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
