/*
 * Runs the time logic over mListValTime on Dispatchers.Default, then notifies the time adapter
 * back on the caller's context.
 */
package com.galrelia.smarthome.ui.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateListTimeCoroutine(private val fragment: LedInsAndVibrationFragment) {

    suspend fun run() {
        withContext(Dispatchers.Default) {
            fragment.handleLogicTime(fragment.mListValTime)
        }
        fragment.mTimeAdapter?.notifyDataSetChanged()
    }
}
