/*
 * Suspending entry point that opens a coroutine scope and runs the device status refresh on the IO
 * dispatcher.
 */
package com.galrelia.smarthome.base

import kotlinx.coroutines.coroutineScope

internal suspend fun BaseFragment.refreshStateByDeviceToken(deviceTokens: List<String>) =
    coroutineScope {
        refreshStateByDeviceTokenIo()
    }
