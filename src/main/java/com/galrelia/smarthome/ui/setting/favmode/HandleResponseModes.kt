/*
 * Handles a freshly loaded list of modes. It first groups them into listModeInfo on the IO
 * dispatcher. It then rebuilds mModeInfoDb from the area's modes, marks the chosen ones and
 * reapplies the current search. A null or empty list only reports zero scenes, and a detached
 * fragment returns before doing anything.
 */
package com.galrelia.smarthome.ui.setting.favmode

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FavouriteModeFragment.handleResponseModes(datas: List<ModeHomeInfo>?) {
    if (!isAdded) return
    var totalScene = 0
    datas?.takeIf { it.isNotEmpty() }?.let { listModes ->
        withContext(Dispatchers.IO) {
            for (item in listModes) {
                // The key joins place, country and name with |||, so modes that share all three
                // fall into one group, and each id appears only once within a group.
                val key = StringBuilder()
                    .append(item.place)
                    .append("|||")
                    .append(item.country)
                    .append("|||")
                    .append(item.name)
                if (listModeInfo.containsKey(key.toString())) {
                    listModeInfo[key.toString()]?.let { list ->
                        if (list.none { mode -> mode.id == item.id }) {
                            list.add(item)
                        }
                    }
                } else {
                    listModeInfo[key.toString()] = mutableListOf(item)
                }
            }
        }
        mModeInfoDb.clear()
        val listDataFav = getModesOfArea(listModes)
        val modeChosen = getIdModeChosen()
        listDataFav.forEach { mode ->
            if (mode.id in modeChosen)  mode.isChoose = true
        }

        totalScene = listDataFav.size
        checkHasScenes(totalScene)
        mModeInfoDb = listDataFav.toMutableList()
        mModeNameMap = mModeInfoDb.map { it.name ?: "" }.toMutableList()
        // Reapplies the search box's trimmed text so that the refreshed list respects any active
        // filter.
        handleSearch(requireView().findViewById<SearchEditText>(R.id.action_search)?.text?.trim()?.toString() ?: "")
        totalScene = listModes.size
    } ?: let {
        checkHasScenes(0)
    }

}
