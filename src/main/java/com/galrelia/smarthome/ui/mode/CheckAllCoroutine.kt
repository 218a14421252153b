/*
 * Select-all entry point; coroutineScope suspends until the whole background chain finishes.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.coroutineScope

internal suspend fun AutoModeFragment.checkAllCoroutine(
    isChecked: Boolean,
    isControl: Boolean,
) = coroutineScope {
    checkAllDefaultWork(isChecked, isControl)
}
