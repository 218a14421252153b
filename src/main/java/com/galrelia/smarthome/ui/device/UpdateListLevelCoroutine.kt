/*
 * Runs the LED level logic over mListValLevel on Dispatchers.Default, then notifies the level
 * adapter back on the caller's context.
 */
package com.galrelia.smarthome.ui.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateListLevelCoroutine(private val fragment: LedInsAndVibrationFragment) {

    suspend fun run() {
        withContext(Dispatchers.Default) {
            fragment.handleLogicLedLevel(fragment.mListValLevel)
        }
        fragment.mAdapterLedLevel?.notifyDataSetChanged()
    }
}
