/*
 * Shows a two-item bottom menu (edit and delete) for one schedule row and reports the chosen
 * action, with the row's position, to the callback given at construction. showMenuNoHeader
 * forwards to the private builder. The builder makes both items through createMenuItem, attaches a
 * click listener that maps item ids to enum actions, then shows the menu through the activity's
 * fragment manager. The Context passed in must be an AppCompatActivity, because it is cast before
 * showing.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.appcompat.app.AppCompatActivity

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayoutListener

class MenuActionSchedule(private val callback: OnMenuActionSchedule) {
    enum class ACTION_FROM_MENU_SCHEDULE {
        OPEN_SCHEDULE_DETAIL,
        DELETE_SCHEDULE,
    }

    /**
     * Item ids compared in onItemClick; the edit check runs first, so if the two ids are ever
     * equal the delete branch is never reached.
     */
    val MENU_ITEM_ID_DELETE = 1
    var MENU_ITEM_ID_EDIT = 0

    private fun createMenuItem(
        id: Int,
        icon: Drawable,
        content: String,
        isHighLight: Boolean,
        colorHighLight: Int
    ): BottomMenuItem {
        return BottomMenuItem.Builder().setIdItem(id).setIconItem(icon)
            .setContentItem(content)
            .setHighLight(isHighLight)
            .setColorHighLight(colorHighLight)
            .build()
    }

    private fun showMenuActionSchedule(
        mContext: Context,
        iconHeader: String,
        titleHeader: String,
        position: Int
    ) {
        val menu = BottomMenuLayout.newInstance()
        menu.setLayoutType(BottomMenuLayout.LAYOUT_TYPE.NO_HEADER)
            .setIconHeader(iconHeader)
            .setTitleHeader(titleHeader)
            .setInteractListener(object : BottomMenuLayoutListener {
                // The position captured when the menu was shown is sent as the callback's data, so
                // the receiver must read it as an Int.
                override fun onItemClick(id: Int) {
                    if (id == MENU_ITEM_ID_EDIT) {
                        callback.onMenuActionScheduleListener(
                            ACTION_FROM_MENU_SCHEDULE.OPEN_SCHEDULE_DETAIL, position
                        )
                    } else if (id == MENU_ITEM_ID_DELETE) {
                        callback.onMenuActionScheduleListener(
                            ACTION_FROM_MENU_SCHEDULE.DELETE_SCHEDULE, position
                        )
                    }
                    // Dismissal happens on every click, including ids that match neither action,
                    // in which case no callback is made.
                    menu.dismiss()
                }
            })
        // Each slot of the two-element array stays null if getDrawable returns null for its icon,
        // and that null is passed on to setMenu as it is.
        menu.setMenu(
            *arrayOfNulls<BottomMenuItem>(2)
                .apply {
                    this[0] = mContext.getDrawable(R.drawable.ic_edit_black)?.let {
                        createMenuItem(
                            MENU_ITEM_ID_EDIT,
                            it,
                            mContext.getString(R.string.edit_schedule),
                            false,
                            0
                        )
                    }
                    // The delete item is highlighted and gets R.color.red as a colour resource id,
                    // not a resolved colour value; the edit item passes 0 with highlighting off.
                    this[1] = mContext.getDrawable(R.drawable.ic_quick_delete)?.let {
                        createMenuItem(
                            MENU_ITEM_ID_DELETE,
                            it,
                            mContext.getString(R.string.remove_schedule),
                            true,
                            R.color.red
                        )
                    }
                })
        // A Context that is not an AppCompatActivity makes this cast throw ClassCastException
        // before anything is shown.
        menu.show((mContext as AppCompatActivity).supportFragmentManager, "")
    }

    fun showMenuNoHeader(
        mContext: Context,
        iconHeader: String,
        titleHeader: String,
        position: Int,
    ) {
        showMenuActionSchedule(mContext, iconHeader, titleHeader, position)
    }

    /**
     * Implemented by the screen that owns the list; action is one of the two enum values and data
     * is the row position.
     */
    interface OnMenuActionSchedule {
        fun onMenuActionScheduleListener(action: ACTION_FROM_MENU_SCHEDULE?, data: Any?)
    }
}
