/*
 * Counts the rules in mListAuto that have isChoose set, treating a null list as 0, then passes
 * that count to updateNumDeviceChooseApply on Main.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AutoModeFragment.updateNumDeviceChooseCountWork() {
    val numChoose = mListAuto?.count { ruleModel ->
        ruleModel.isChoose
    } ?: 0
    // Total size is read but not used
    mConfigAutoAdapter?.allData?.size
    withContext(Dispatchers.Main) {
        updateNumDeviceChooseApply(numChoose)
    }
}
