/*
 * Receives row taps, long presses and taps on a view within a row.
 */
package com.galrelia.smarthome.ui.device.plan.adapter.recycler

import android.view.View

interface ItemClickListener {
    fun onItemClick(pos: Int)
    fun onLongItemClick(pos: Int)
    fun onViewItemClick(pos: Int,view: View)
}
