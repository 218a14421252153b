/*
 * Recount entry point; waits until the background count and the UI update finish.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.coroutineScope

internal suspend fun AutoModeFragment.updateNumDeviceChooseCoroutine() = coroutineScope {
    updateNumDeviceChooseDefaultWork()
}
