/*
 * Moves the device status request onto the IO dispatcher and passes it the resulting coroutine
 * scope.
 */
package com.galrelia.smarthome.base

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BaseFragment.refreshStateByDeviceTokenIo() = withContext(Dispatchers.IO) {
    refreshStateByDeviceTokenRequest(this)
}
