/*
 * Runs the recount on Dispatchers.Default so iterating mListAuto stays off the main thread.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AutoModeFragment.updateNumDeviceChooseDefaultWork() = withContext(
    Dispatchers.Default,
) {
    updateNumDeviceChooseCountWork()
}
