package com.galrelia.smarthome.ui.device.camera.playback

/**
 * Told by RulerValuePicker where its time line stands: while it moves (intermediate) and once it
 * stops (the value, with whether a recording starts at that minute).
 */
interface RulerValuePickerListener {
    fun onValueChange(selectedValue: Int) {}

    fun onValueChange(selectedValue: Int, hasPlayback: Boolean) {}

    fun onIntermediateValueChange(selectedValue: Int)
}
