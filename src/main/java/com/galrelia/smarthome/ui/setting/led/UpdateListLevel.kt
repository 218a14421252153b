/*
 * Runs handleLogicLedLevel on the Default dispatcher, then, back on the caller's context, logs the
 * level list and refreshes its adapter.
 */
package com.galrelia.smarthome.ui.setting.led

import com.galrelia.smarthome.utils.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoordinatorSettingFragment.updateListLevel() {
    withContext(Dispatchers.Default) {
        handleLogicLedLevel(mListValLevel)
    }
    LogUtils.s("BrightnessLevelDialog updateListLevel: ${mListLedLevel.toString()}")
    mAdapterLedLevel?.notifyDataSetChanged()
}
