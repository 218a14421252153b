/*
 * Posted to the UI thread by AreaRoomObserver: gives mAreaRooms to the room adapter when one
 * exists and writes the room count into num_room.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.widget.TextView
import com.galrelia.smarthome.R

internal class RoomListUpdater(private val observer: AreaRoomObserver) : Runnable {
    override fun run() {
        if (observer.fragment.mInviteRoomAdapter != null) {
            observer.fragment.mInviteRoomAdapter!!.addDatas(observer.fragment.mAreaRooms)
        }
        val numRoom = observer.fragment.requireView().findViewById<TextView?>(R.id.num_room)
        if (numRoom != null) {
            // Leaves out the placeholder at index 0, so four entries show "(3 " plus the room
            // string and ")".
            numRoom.text = "(" + (observer.fragment.mAreaRooms!!.size - 1) + " " +
                    observer.fragment.getString(R.string.room) + ")"
        }
    }
}
