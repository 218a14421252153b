/*
 * Receives a row's position and new on/off state when its switch is toggled.
 */
package com.galrelia.smarthome.ui.device.plan.adapter.recycler

interface ItemStateChangeListener {
    fun onItemStateChange(pos: Int, state: Boolean)
}
