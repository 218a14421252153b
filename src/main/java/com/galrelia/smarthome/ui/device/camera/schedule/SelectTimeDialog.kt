/*
 * A full-screen dialog that cannot be cancelled and lets the user pick a start and an end time on
 * two 24-hour pickers, which are preset from "HH:MM" strings. On save it reads all four values
 * from the pickers. It then checks that the end is strictly later than the start within one day.
 * If so, it passes the values to the registered callback and closes; if not, it shows a toast and
 * stays open. setStringTimeDefault must be called before the view is created for the presets to
 * take effect, and setCallback any time before save.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class SelectTimeDialog : DialogFragment() {
    private var mListener: OnCallback? = null
    /**
     * Both defaults start at midnight, so saving without touching either picker fails validation
     * because the times are equal.
     */
    private var strTimeStartDefault: String = "00:00"
    private var strTimeEndDefault: String = "00:00"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_select_time_picker, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A transparent window stretched to the full screen lets the inflated layout supply its
        // own background and sizing.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With this off, back presses and outside touches do not close the dialog; only a valid
        // save dismisses it.
        isCancelable = false

        requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_start)
            ?.setIs24HourView(true)
        requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_end)
            ?.setIs24HourView(true)

        // A default string without exactly one colon leaves the fallback array, so the pickers
        // show hour 2, minute 0.
        val defaultTimeArrayStart: IntArray = getTimeFromDefault(strTimeStartDefault)
        val defaultTimeArrayEnd: IntArray = getTimeFromDefault(strTimeEndDefault)
        requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_start)
            ?.hour = defaultTimeArrayStart[0]
        requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_start)
            ?.minute = defaultTimeArrayStart[1]
        requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_end)
            ?.hour = defaultTimeArrayEnd[0]
        requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_end)
            ?.minute = defaultTimeArrayEnd[1]

        requireView().findViewById<TextView>(R.id.select_time_picker_layout_tv_save)
            ?.setSafeOnClickListener { // handle click save
                // These defaults are read only as fallbacks if a picker lookup returns null.
                val defaultTimeArrayStart: IntArray = getTimeFromDefault(strTimeStartDefault)
                val defaultTimeArrayEnd: IntArray = getTimeFromDefault(strTimeEndDefault)
                val hourStart: Int =
                    requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_start)
                        ?.hour ?: defaultTimeArrayStart[0]
                val minuteStart: Int =
                    requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_start)
                        ?.minute ?: defaultTimeArrayStart[1]
                val hourEnd: Int =
                    requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_end)
                        ?.hour ?: defaultTimeArrayEnd[0]
                val minuteEnd: Int =
                    requireView().findViewById<TimePicker>(R.id.select_time_picker_layout_tp_picker_time_end)
                        ?.minute ?: defaultTimeArrayEnd[1]

                // For example, 08:30 to 08:45 passes, while 09:00 to 08:59 and 08:30 to 08:30
                // fail.
                if (isValidTime(hourStart, minuteStart, hourEnd, minuteEnd)) {
                    mListener?.onSelectTime(hourStart, minuteStart, hourEnd, minuteEnd)
                    // The callback runs before dismissal, and dismissAllowingStateLoss avoids an
                    // exception if the host state was already saved.
                    dismissAllowingStateLoss()
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.need_select_time_end_greater_than_start_time),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    fun setStringTimeDefault(timeStart: String, timeEnd: String) {
        strTimeStartDefault = timeStart
        strTimeEndDefault = timeEnd
    }

    /**
     * Splits on ':' and parses exactly two parts, so "7:05" gives [7, 5, 0]. Any other part count
     * returns [2, 0, 0] unchanged, and a non-numeric part throws NumberFormatException. Callers
     * read only indices 0 and 1.
     */
    fun getTimeFromDefault(time: String): IntArray {
        val tmpTime = intArrayOf(2, 0, 0)
        val listString = time.split(":")
        if (listString.size == 2) {
            tmpTime[0] = Integer.parseInt(listString[0])
            tmpTime[1] = Integer.parseInt(listString[1])
        }
        return tmpTime
    }

    fun setCallback(listener: OnCallback) {
        mListener = listener
    }

    interface OnCallback {
        fun onSelectTime(hourStart: Int, minuteStart: Int, hourEnd: Int, minuteEnd: Int)
    }

    /**
     * Compares hours first and uses minutes only to break a tie, with strict less-than, so ranges
     * that cross midnight or are empty are rejected.
     */
    private fun isValidTime(
        hourStart: Int,
        minuteStart: Int,
        hourEnd: Int,
        minuteEnd: Int
    ): Boolean {
        return if (hourStart < hourEnd) {
            true
        } else if (hourStart == hourEnd) {
            minuteStart < minuteEnd
        } else {
            false
        }
    }
}
