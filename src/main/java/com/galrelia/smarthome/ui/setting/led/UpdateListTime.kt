/*
 * Runs handleLogicTime on the Default dispatcher, then refreshes the time adapter on the caller's
 * context.
 */
package com.galrelia.smarthome.ui.setting.led

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoordinatorSettingFragment.updateListTime() {
    withContext(Dispatchers.Default) {
        handleLogicTime(mListValTime)
    }
    mTimeAdapter?.notifyDataSetChanged()
}
