/*
 * Runnable that loads mAreaRooms into the room chooser adapter and sets the room counter label.
 * The counter shows one less than the list size, and the !! throws if mAreaRooms is null.
 */
package com.galrelia.smarthome.ui.automation

import android.widget.TextView
import com.galrelia.smarthome.R

internal class ChooseRoomUpdateRunnable(private val fragment: ActionDeviceFragment) : Runnable {
  override fun run() {
    fragment.mChooseRoomAdapter?.addDatas(fragment.mAreaRooms)
    val textCounter = fragment.requireView().findViewById<TextView>(R.id.num_room)
    textCounter?.text =
      "(" + (fragment.mAreaRooms!!.size - 1) + " " + fragment.getString(R.string.room) + ")"
  }
}
