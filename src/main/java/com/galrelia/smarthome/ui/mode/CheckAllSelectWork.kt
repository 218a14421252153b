/*
 * Sets isChoose on every adapter rule on Main, records the selected ids, counts the chosen rules
 * in mListAuto, then returns to Main to show that count.
 */
package com.galrelia.smarthome.ui.mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AutoModeFragment.checkAllSelectWork(
    isChecked: Boolean,
    isControl: Boolean,
) {
    withContext(Dispatchers.Main) {
        mConfigAutoAdapter?.allData?.forEach { ruleModel ->
            ruleModel.isChoose = isChecked
        }
    }
    updateIdsSelected(mConfigAutoAdapter?.allData, isChecked)

    // A null list counts as 0; with three of five rules chosen the count is 3.
    val numChoose = mListAuto?.count { it.isChoose } ?: 0
    // Total size is read but not used
    mConfigAutoAdapter?.allData?.size
    withContext(Dispatchers.Main) {
        checkAllNumChooseUpdate(numChoose, isControl)
    }
}
