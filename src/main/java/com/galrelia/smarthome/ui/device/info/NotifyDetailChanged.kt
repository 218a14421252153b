/*
 * Tells the fragment's adapter, when present, to redraw every detail row.
 */
package com.galrelia.smarthome.ui.device.info

fun DeviceInfoFragment.notifyDetailChanged() {
    mAdapter?.notifyDataSetChanged()
}
