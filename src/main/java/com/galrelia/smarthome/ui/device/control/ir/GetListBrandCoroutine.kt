/*
 * Shows the refresh spinner, then runs both brand fetches on the IO dispatcher under one scope.
 */
package com.galrelia.smarthome.ui.device.control.ir

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceIrBrandFragment.getListBrandCoroutine(type: String) {
    swipeLayout?.isRefreshing = true
    withContext(Dispatchers.IO) {
        fetchBrands(this, type)
    }
}
