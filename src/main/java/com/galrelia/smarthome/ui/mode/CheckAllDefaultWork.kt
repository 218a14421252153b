/*
 * Runs select-all work on Dispatchers.Default; checkAllSelectWork itself switches to Main for list
 * and UI changes.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AutoModeFragment.checkAllDefaultWork(
    isChecked: Boolean,
    isControl: Boolean,
) = withContext(Dispatchers.Default) {
    checkAllSelectWork(isChecked, isControl)
}
