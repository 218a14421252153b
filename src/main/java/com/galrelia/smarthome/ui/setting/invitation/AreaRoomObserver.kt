/*
 * Fills the fragment's room list from the first non-empty area emission, fetching rooms instead
 * when the list is empty, sorting it otherwise. It then prepends a blank entry and posts
 * RoomListUpdater to the UI thread.
 */
package com.galrelia.smarthome.ui.setting.invitation

import androidx.lifecycle.Observer
import com.galrelia.smarthome.service.model.area.AreaEntity

internal class AreaRoomObserver(val fragment: ChooseDeviceInvitationFragment) :
    Observer<MutableList<AreaEntity>?> {
    override fun onChanged(areaEntities: MutableList<AreaEntity>?) {
        if (!fragment.mAreaRooms.isNullOrEmpty()) {
            return
        }
        fragment.mAreaRooms = areaEntities ?: mutableListOf()
        if (areaEntities.isNullOrEmpty()) {
            fragment.getListRoom(fragment.mHomeToken!!)
        } else {
            fragment.mAreaRooms!!.sortWith(AreaNameComparator)
        }
        // Leading placeholder; RoomListUpdater subtracts it from the shown count.
        fragment.mAreaRooms!!.add(0, AreaEntity())
        if (fragment.activity != null) {
            fragment.activity!!.runOnUiThread(RoomListUpdater(this))
        }
    }
}
