/*
 * Main-thread step that applies a recomputed chosen count to the fragment.
 */
package com.galrelia.smarthome.ui.mode

internal fun AutoModeFragment.updateNumDeviceChooseApply(numChoose: Int) {
    updateNumChoose(numChoose)
}
