/*
 * Lets the user pick an LED level inside one of three bands (Low, Medium or High) on an arc seek
 * bar, and reports the chosen level through mRemoveDeviceListener. initData reads the title, mode,
 * stored level and a list of bounds from the arguments. It then sizes the bar and its end labels
 * for the mode and turns the stored level into a zero-based progress. The bar always counts from
 * zero, so the code subtracts or adds the band's lower bound: 1 for Low, the first list entry plus
 * 20 for Medium, and the second entry plus 20 for High. handleSaveResult converts the progress
 * back before reporting it.
 */
package com.galrelia.smarthome.ui.dialog

import android.os.Bundle
import android.widget.TextView
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ConfigLedLevel
import com.galrelia.smarthome.service.model.ConfigLedType

class ConfigLedLevelDialog : BaseConfigSwitchDialog() {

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
            mValue = it.getInt(VALUE)

            // range: [0] = min level, [1] = mid level, at least three entries expected
            val list = arguments?.getIntegerArrayList(LIST_VALUE)
            // Stops before any label, range or listener is set. Only the first two entries are
            // read, though a third must be present.
            if (list == null || list.size < 3) {
                dismiss()
                return
            }
            // These bounds are held in the companion, so every instance shares them and sees the
            // values of the last dialog that reached this point.
            mMinVal = list[0]
            mMidVal = list[1]

            // setup text min, max level
            when (mMode) {
                // setupMed and setupHigh receive the band's lower bound, 20 above the list entry.
                // For example, list [10, 40, 90] in Medium gives a bar from 30% to 75%.
                ConfigLedLevel.Low.value ->
                    setupLow()
                ConfigLedLevel.Medium.value ->
                    setupMed(mMinVal + 20)
                else ->
                    setupHigh(mMidVal + 20)
            }

            setupSeekBar(mMinVal, mMidVal)

            // init value
            requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
                ?.progress = when (mMode) {
                // In Low mode, 1 becomes progress 0 and 50 becomes 49. Any other value is also
                // reduced by one to give the progress.
                ConfigLedLevel.Low.value -> {
                    when (mValue) {
                        1 -> 0
                        50 -> 49
                        else -> mValue - 1
                    }
                }
                // Example: Medium with mMinVal 10 and a stored level of 40 gives progress 40 - 30
                // = 10. High with mMidVal 40 and level 80 gives 80 - 60 = 20.
                ConfigLedLevel.Medium.value -> mValue - (mMinVal  + 20)
                else -> mValue - (mMidVal + 20)
            }

            requireView().findViewById<TextView>(R.id.value)
                ?.text = "${mValue}${resources.getString(R.string.percent)}"
        }
    }

    override fun handleSaveResult() {
        dismiss()
        mRemoveDeviceListener?.onConfirmed(getRightValueSeekBar(), mMode)
    }

    /**
     * Reverses the conversion in initData by adding the band's lower bound back, so progress 10 in
     * Medium with mMinVal 10 reports 40. Any mode other than Medium or High is read as Low (+1),
     * and a missing bar counts as progress 0.
     */
    private fun getRightValueSeekBar(): Int =
        when (mMode) {
            ConfigLedLevel.Medium.value -> {
                (requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0) + (mMinVal + 20)
            }
            ConfigLedLevel.High.value -> {
                (requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0) + (mMidVal + 20)
            }
            else -> {
                (requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: 0) + 1
            }
        }

    private fun setupSeekBar(minVal: Int, midVal: Int) {
        // Both listeners show the same absolute level: the first updates the text while the thumb
        // moves, the second writes it again when the touch ends.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.setOnProgressChangedListener { value ->
                if (mMode == ConfigLedLevel.Medium.value)
                    requireView().findViewById<TextView>(R.id.value)
                        ?.text = "${value + (minVal + 20)}${resources.getString(R.string.percent)}"
                else if (mMode == ConfigLedLevel.High.value)
                    requireView().findViewById<TextView>(R.id.value)
                        ?.text = "${value + (midVal + 20)}${resources.getString(R.string.percent)}"
                else
                    requireView().findViewById<TextView>(R.id.value)
                        ?.text = "${value + 1}${resources.getString(R.string.percent)}"
            }

        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.setOnStopTrackingTouch { value ->
                when {
                    mMode == ConfigLedLevel.Medium.value -> {
                        requireView().findViewById<TextView>(R.id.value)
                            ?.text = "${value + (minVal + 20)}${resources.getString(R.string.percent)}"
                    }
                    mMode == ConfigLedLevel.High.value -> {
                        requireView().findViewById<TextView>(R.id.value)
                            ?.text = "${value + (midVal + 20)}${resources.getString(R.string.percent)}"
                    }
                    else -> {
                        requireView().findViewById<TextView>(R.id.value)
                            ?.text = "${value + 1}${resources.getString(R.string.percent)}"
                    }
                }
            }
    }

    /**
     * Fifty positions, progress 0..49, shown as 1%..50%.
     */
    private fun setupLow() {
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.maxProgress = 49
        requireView().findViewById<TextView>(R.id.low_label)
            ?.text = "1%"
        requireView().findViewById<TextView>(R.id.high_label)
            ?.text = "50%"
    }

    /**
     * The bar spans minVal..75, so maxProgress is their difference, e.g. 75 - 30 = 45.
     */
    private fun setupMed(minVal: Int) {
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.maxProgress = 75 - minVal
        requireView().findViewById<TextView>(R.id.low_label)
            ?.text = "$minVal%"
        requireView().findViewById<TextView>(R.id.high_label)
            ?.text = "75%"
    }

    /**
     * Same as setupMed with 100 as the top, e.g. a lower bound of 60 gives maxProgress 40.
     */
    private fun setupHigh(minVal: Int) {
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)
            ?.maxProgress = 100 - minVal
        requireView().findViewById<TextView>(R.id.low_label)
            ?.text = "$minVal%"
        requireView().findViewById<TextView>(R.id.high_label)
            ?.text = "100%"
    }

    companion object {
        private const val LIST_VALUE = "values"
        private var mMinVal = 0
        private var mMidVal = 20

        /**
         * The list may be null; initData then dismisses the dialog.
         */
        fun newInstance(title: String, mode: String, value: Int, list: ArrayList<Int>?) = ConfigLedLevelDialog().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MODE, mode)
                putInt(VALUE, value)
                putIntegerArrayList(LIST_VALUE, list)
            }
        }
    }
}
