/*
 * Shows the platform date picker, starting from a date passed as text or from today, and reports
 * the picked date to a listener with a 1-based month. The listener is kept in the companion, so
 * newInstance overwrites it for all instances. Each new picker is stamped with an increasing
 * generation, which lets onDestroy tell whether it belongs to the newest picker before clearing
 * the listener.
 */
package com.galrelia.smarthome.ui.dialog

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import java.util.Calendar

class DatePicker : DialogFragment() {
    companion object {
        /**
         * The listener lives in the companion, so every instance shares it. newInstance sets it
         * and onDestroy clears it once the newest picker is finally closed.
         */
        private var mListener: OnDateChoose? = null
        /**
         * Bumped by newInstance. For example, a first picker gets 1 and a second gets 2, so
         * destroying the first (1 != 2) leaves the listener for the second.
         */
        private var mGeneration = 0
        private const val DATE_DATA = "date_data"

        fun newInstance(date: String, listener: OnDateChoose?) = DatePicker().apply {
            mListener = listener
            generation = ++mGeneration
            arguments = Bundle().apply {
                putString(DATE_DATA, date)
            }
        }
    }

    private var generation = 0

    interface OnDateChoose {
        fun onDateSelected(year: Int, month: Int, day: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): DatePickerDialog {
        var year = Calendar.getInstance().get(Calendar.YEAR)
        var month = Calendar.getInstance().get(Calendar.MONTH)
        var day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        arguments?.let {
            val str = it.getString(DATE_DATA, "")
            // Expects year-month-day separated by dashes, with a 1-based month. Strings of 7
            // characters or fewer, or with fewer than three parts, keep today's date.
            if(!TextUtils.isEmpty(str) && str.length > 7) {
                str.split("-").let { r ->
                    if(r.size > 2) {
                        year = r[0].toInt()
                        // DatePickerDialog takes a 0-based month, so an input month of 3 becomes
                        // 2.
                        month = r[1].toInt() - 1
                        day = r[2].toInt()
                    }
                }
            }
        }

        return DatePickerDialog(context!!, R.style.DialogTheme, dateSetListener, year, month, day)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared listener once this dialog is gone for good and no newer one exists.
        if (activity?.isChangingConfigurations != true && generation == mGeneration) {
            mListener = null
        }
    }

    private val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        LogUtils.d("selected date is ${view.year}-${view.month+1}-${view.dayOfMonth}")
        // Turns the picker's 0-based month back into the 1-based form used by the input text.
        mListener?.onDateSelected(year, month + 1, dayOfMonth)
    }
}
