/*
 * Counts the modes marked chosen in displayList, stores that count in countModeChoose, and then
 * writes a chosen/total label into the num_scene view on the main thread.
 */
package com.galrelia.smarthome.ui.setting.favmode

import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FavouriteModeFragment.countChosenModes(datas: List<ModeHomeInfo>, displayList: List<ModeHomeInfo>) {
    val totalModes = datas.size
    // The total comes from datas and the count from displayList, so 10 modes with 3 chosen gives a
    // label ending in 3/10.
    val chosenModes = displayList.filter { it.isChoose }.size
    countModeChoose = chosenModes


    // The view is only touched on the main dispatcher, because this suspend function may be called
    // from a background coroutine.
    withContext(Dispatchers.Main) {
        val numScene = view!!.findViewById<TextView>(R.id.num_scene)
        numScene?.text = ("(" + getString(R.string.choose) + ": " + chosenModes + "/" +
                totalModes + " " + getString(R.string.scenes) + ")")
    }
}
