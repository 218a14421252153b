/*
 * Lets the user set a vibration level from 0 to 100 on an arc seek bar, where the progress and the
 * reported value are the same number with no offset. initData fills the title, mode and value from
 * the arguments, sets the low label and range, attaches the text listeners and then places the
 * thumb. handleSaveResult reports the bar's progress together with the mode.
 */
package com.galrelia.smarthome.ui.dialog

import android.os.Bundle
import android.widget.TextView
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ConfigLedType

class ConfigVibDialog : BaseConfigSwitchDialog() {

    override fun initData() {
        arguments?.let {
            // fill data
            it.getString(TITLE, "").let { title ->
                requireView().findViewById<TextView>(R.id.title)
                    ?.text = title
            }

            // mode
            mMode = it.getString(MODE, ConfigLedType.Day.value)

            // value
            mValue = it.getInt(VALUE, 1)

            // setup text min, max level
            setupValueOnlyVib()

            setupSeekBar()

            // init value
            initValueSeekBar()


        }
    }

    /**
     * Only the low end label is set; the high label keeps what the layout gives it.
     */
    private fun setupValueOnlyVib() {
        requireView().findViewById<TextView>(R.id.low_label)
            ?.text = "0%"
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.maxProgress = 100
    }

    override fun initValueSeekBar() {
        // Progress maps one to one to the value, so a stored 35 puts the thumb at 35.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = mValue
    }

    override fun setupSeekBar() {
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.setOnProgressChangedListener { value ->
                requireView().findViewById<TextView>(R.id.value)
                    ?.text = "${value}${resources.getString(R.string.percent)}"
            }

        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.setOnStopTrackingTouch { value ->
                requireView().findViewById<TextView>(R.id.value)
                    ?.text = "${value}${resources.getString(R.string.percent)}"
            }
    }

    /**
     * A missing bar is reported as 0.
     */
    override fun handleSaveResult() {
        dismiss()
        mRemoveDeviceListener?.onConfirmed(
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0,
            mMode
        )
    }

    companion object {
        /**
         * MODE is never stored, so initData falls back to its default mode, and that default is
         * what gets reported on save.
         */
        fun newInstance(title: String, value: Int) = ConfigVibDialog().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putInt(VALUE, value)
            }
        }
    }
}
