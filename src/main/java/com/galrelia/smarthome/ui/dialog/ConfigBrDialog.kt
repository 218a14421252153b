/*
 * Brightness variant of the base dialog: newInstance stores the title, mode and value as
 * arguments, and saving dismisses the dialog and reports the bar's progress plus one together with
 * the stored mode.
 */
package com.galrelia.smarthome.ui.dialog

import android.os.Bundle
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.galrelia.smarthome.R

class ConfigBrDialog : BaseConfigSwitchDialog() {
    companion object {
        fun newInstance(title: String, mode: String, value: Int) = ConfigBrDialog().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MODE, mode)
                putInt(VALUE, value)
            }
        }
    }

    override fun handleSaveResult() {
        dismiss()
        // Progress 39 is reported as 40; if the bar is missing, the value sent is 1.
        mRemoveDeviceListener?.onConfirmed((requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
                ?.progress ?: 0) + 1, mMode)
    }


}
