/*
 * Handles the result of the room-list request made by ChooseDeviceInvitationFragment. Success,
 * error and failure each stop the fragment's swipe-refresh indicator first. On success the rooms
 * are stored in the fragment's mAreaRooms, sorted by name ignoring case, and given a placeholder
 * entry at the top. They are then passed to the invite adapter and counted in the header on the UI
 * thread. After a token refresh for "GetListRoomInvite", it asks the fragment to fetch the list
 * again with the same home token.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse

class GetListRoomResponse(
    private val fragment: ChooseDeviceInvitationFragment,
    private val homeToken: String
) : ApiResponseListener<AreaEntityResponse> {

    override fun success(strApiName: String, response: AreaEntityResponse?) {
        val layout = this.fragment.getSwipeLayout()
        if (layout != null) {
            layout.isRefreshing = false
        }
        if (response != null) {
            val data = response.data
            // mAreaRooms refers to the response's own list, so the sort and insert below change
            // that list in place.
            this.fragment.mAreaRooms = data
            // An empty result skips sorting, but the placeholder is still added, so the header
            // shows 0 rooms.
            if (data.isNotEmpty()) {
                this.fragment.mAreaRooms!!.sortWith(AreaNameComparator)
            }
            // Placeholder entry at the top of the room list
            this.fragment.mAreaRooms?.add(0, AreaEntity())
            // Without an attached activity, neither the adapter nor the header is updated.
            this.fragment.activity?.runOnUiThread {
                this.fragment.mInviteRoomAdapter?.addDatas(this.fragment.mAreaRooms)
                val view = this.fragment.view!!.findViewById<TextView>(R.id.num_room)
                if (view != null) {
                    // The placeholder entry is not counted as a room
                    view.text = "(" + (this.fragment.mAreaRooms!!.size - 1) + " " +
                            this.fragment.getString(R.string.room) + ")"
                }
            }
        }
    }

    /**
     * Error and failure leave the current room list and adapter as they are.
     */
    override fun error(strApiName: String, error: String) {
        val layout = this.fragment.getSwipeLayout()
        if (layout != null) {
            layout.isRefreshing = false
        }

    }

    override fun failure(strApiName: String, message: String) {
        val layout = this.fragment.getSwipeLayout()
        if (layout != null) {
            layout.isRefreshing = false
        }

    }

    /**
     * Only this request name triggers a retry, and the retry reuses the token given at
     * construction.
     */
    override fun refreshTokenCompleted(strApiName: String) {
        if ("GetListRoomInvite" == strApiName) {
            this.fragment.getListRoom(this.homeToken)
        }

    }
}
