/*
 * Builds a bottom sheet of actions for one room and reports the chosen action back through
 * ActionListener. The caller passes a room and its device count to showAndHandleMenuRoom. That
 * method takes the image URL from the room and hands everything to showMenuRoom, which assembles
 * the items, the header and the click handling. The isShowRemoveDevice flag can be changed between
 * calls and is read each time the menu is built. A tap sends the item's action id and the same
 * room to the listener, then closes the sheet.
 */
package com.galrelia.smarthome.ui.room

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayoutListener
import java.util.Locale

class RoomPopupPresenter(
        val listener: ActionListener
) {
    /**
     * Read on each call to showAndHandleMenuRoom; setting it to false keeps the remove-device item
     * out even when the room has devices.
     */
    var isShowRemoveDevice = true

    fun showAndHandleMenuRoom(context: Context, room: AreaEntity?, totalDevice: Int = 0) {
        // A null room becomes an empty URL here, but showMenuRoom then returns early, so nothing
        // is shown.
        val imgUrl = room?.imageUrl ?: ""
        showMenuRoom(context, isShowRemoveDevice, room, totalDevice, imgUrl)
    }

    private fun showMenuRoom(context: Context, isShowRemoveDevice: Boolean, room: AreaEntity?, totalDevice: Int, iconHeader: String) {
        room ?: return
        val roomName = room.name
        val menu = BottomMenuLayout.newInstance()
        // The header description is the count followed by a lowercased label: the plural resource
        // is used only above 1, so 0 and 1 both take the singular one, and 3 takes the plural.
        val key = "$totalDevice ${
            context.resources.getString(if (totalDevice > 1) R.string.devices else R.string.device_title).lowercase(Locale.getDefault())}"
        val menuItems: MutableList<BottomMenuItem> = ArrayList()
        menuItems.add(AppUtilsKotlin.createMenuItem(
                context.resources.getDrawable(R.drawable.ic_add_device_room),
            context.resources.getString(R.string.add_devices_to_room_name, roomName), false, 0, ADD_DEVICE_ROOM))

        menuItems.add(AppUtilsKotlin.createMenuItem(context.resources.getDrawable(R.drawable.ic_quick_edit),
                context.resources.getString(R.string.edit_room), false, 0, EDIT_ROOM))

        // Removing devices is offered only when the flag is on and the room holds at least one
        // device.
        if (isShowRemoveDevice && totalDevice > 0) {
            menuItems.add(AppUtilsKotlin.createMenuItem(context.resources.getDrawable(R.drawable.ic_quick_remove),
                    context.resources.getString(R.string.remove_device_from_room), false, 0, REMOVE_DIVICE_ROOM))
        }

        // Deleting is the only item built with the highlight flag set and a red color, and it
        // always comes last.
        menuItems.add(AppUtilsKotlin.createMenuItem(context.resources.getDrawable(R.drawable.ic_quick_delete),
                context.resources.getString(R.string.delete_room), true, R.color.red, DELETE_ROOM))

        menu.setLayoutType(BottomMenuLayout.LAYOUT_TYPE.HEADER_BIG_ICON_WITH_DESCRIPTION).setTitleHeader(roomName)
                .setDescriptionHeader(key).setMenu(*menuItems.toTypedArray()).setInteractListener(object : BottomMenuLayoutListener {
                    override fun onItemClick(actionId: Int) {
                        listener.onActionClick(actionId, room)
                        menu.dismiss()
                    }
                })
        // With no room image URL, a bundled default drawable is used as the header icon.
        if (iconHeader.isEmpty()) {
            menu.setIconHeader(context.resources.getDrawable(R.drawable.ic_room_default))
        } else {
            menu.setIconHeader(iconHeader)
        }
        // The context must be an AppCompatActivity, because the sheet is shown through its support
        // fragment manager.
        menu.show((context as AppCompatActivity).supportFragmentManager, "")
    }

    /**
     * The room passed back is the one the menu was built for, so the receiver does not need to
     * track which room was tapped.
     */
    interface ActionListener {
        fun onActionClick(actionId: Int, room: AreaEntity?)
    }

    companion object {
        const val ADD_DEVICE_ROOM = 1
        const val EDIT_ROOM = 2
        const val REMOVE_DIVICE_ROOM = 3
        const val DELETE_ROOM = 4
    }
}
