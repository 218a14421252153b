/*
 * Fills the fragment's room list only while it is null or empty, so later emissions are ignored
 * once it is filled. An empty result requests rooms with the home token; otherwise rooms are
 * sorted by name, and the list is then shown on the UI thread.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.widget.TextView
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.AreaEntity

class RoomListObserver(val fragment: NewChooseDeviceInvitationFragment) : Observer<MutableList<AreaEntity>?> {
    override fun onChanged(t: MutableList<AreaEntity>?) {
        if (null == fragment.mAreaRooms || fragment.mAreaRooms!!.isEmpty()) {
            fragment.mAreaRooms = t ?: mutableListOf()
            if (fragment.mAreaRooms.isNullOrEmpty()) {
                fragment.getListRoom(fragment.mHomeToken!!)
            } else {
                fragment.mAreaRooms!!.sortWith { o1, o2 ->
                    if (o1.name == null || o2.name == null) return@sortWith 0
                    o1.name.compareTo(o2.name, ignoreCase = true)
                }
            }
            // Leading placeholder item; it is not counted as a room below
            fragment.mAreaRooms!!.add(0, AreaEntity())
            fragment.activity?.runOnUiThread {
                fragment.mInviteRoomAdapter?.addDatas(fragment.mAreaRooms)
                val numRoom = fragment.requireView().findViewById<TextView>(R.id.num_room)
                // Three rooms plus the placeholder give a size of 4, which is shown as a count of
                // 3.
                numRoom?.text = "(${fragment.mAreaRooms!!.size - 1} ${fragment.getString(R.string.room)})"
            }
        }
    }

}
