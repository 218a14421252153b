/*
 * Main-thread step: updates the chosen count, redrawing the whole adapter only if isControl.
 */
package com.galrelia.smarthome.ui.mode

internal fun AutoModeFragment.checkAllNumChooseUpdate(
    numChoose: Int,
    isControl: Boolean,
) {
    updateNumChoose(numChoose)
    if (isControl) {
        mConfigAutoAdapter?.notifyDataSetChanged()
    }
}
