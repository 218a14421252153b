package com.galrelia.smarthome.ui.automation

import androidx.lifecycle.Observer
import com.galrelia.smarthome.service.model.area.AreaEntity

class AreaRoomsObserver(private val fragment: ActionDeviceFragment) : Observer<MutableList<AreaEntity>> {
    override fun onChanged(areas: MutableList<AreaEntity>) {
        // Fills the list only while it holds no rooms beyond the blank entry, so later emissions
        // are ignored once rooms are loaded.
        if ((fragment.mAreaRooms?.size ?: 0) <= 1) {
            fragment.mAreaRooms = areas
            // Sorting before inserting the blank entry keeps that entry at index 0.
            fragment.mAreaRooms!!.sortWith(AreaNameComparator)
            // Puts an empty area entry as the first element
            fragment.mAreaRooms!!.add(0, AreaEntity())
            fragment.activity?.runOnUiThread(ChooseRoomUpdateRunnable(fragment))
        }
    }
}
