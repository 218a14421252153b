/*
 * Handles the result of a room-list request for the invitation screen. Every outcome stops the
 * swipe refresh. A non-null response is sorted by name, ignoring case, and an empty entry is put
 * in front of it. Then, on the UI thread, it fills the adapter, updates the checkbox state and
 * shows the room count. After a token refresh it asks for the list again using the stored home
 * token.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse

internal class RoomListResponseListener(private val fragment: NewChooseDeviceInvitationFragment,
                                        private val homeToken: String): ApiResponseListener<AreaEntityResponse?> {



    override fun success(strApiName: String, response: AreaEntityResponse?) {
        fragment.swipeLayout?.apply {
            isRefreshing = false
        }
        if (response != null) {
            fragment.mAreaRooms = response.data as MutableList
            if (fragment.mAreaRooms!!.isNotEmpty()) {
                // If either name is null the pair counts as equal.
                fragment.mAreaRooms!!.sortWith(Comparator { o1: AreaEntity, o2: AreaEntity ->
                    if (o1.name != null && o2.name != null) o1.name.compareTo(o2.name, ignoreCase = true ) else 0 })
            }

            // Empty first entry; it is left out of the room count below
            fragment.mAreaRooms?.add(0, AreaEntity())
            fragment.activity?.runOnUiThread {
                fragment.mInviteRoomAdapter?.addDatas(fragment.mAreaRooms)
                fragment.updateAllCheckboxRoomAndNotify()
                val numRoom = fragment.view?.findViewById<TextView>(R.id.num_room)
                numRoom?.apply {
                    // Three real rooms give a list of four, so this shows "(3 " plus the room
                    // string and ")".
                    text = "(" + (fragment.mAreaRooms!!.size - 1) + " " + fragment.getString(R.string.room) + ")"
                }
            }
        }
    }

    override fun error(strApiName: String, error: String) {
        fragment.swipeLayout?.apply {
            isRefreshing = false
        }
    }

    override fun failure(strApiName: String, message: String) {
        fragment.swipeLayout?.apply {
            isRefreshing = false
        }
    }

    override fun refreshTokenCompleted(strApiName: String) {
        // Only this API name triggers a new request, and other names are ignored.
        if("GetListRoomInvite" == strApiName) fragment.getListRoom(homeToken)
    }

}
