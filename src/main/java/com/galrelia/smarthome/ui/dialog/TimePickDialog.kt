/*
 * Shows a dialog with two number pickers, each limited to 1..24, and hands both picked values plus
 * a mode string to a registered listener. newInstance packs the title, mode and two starting
 * values into the fragment arguments. onViewCreated sets the picker ranges, wires the buttons,
 * then reads those arguments into the title, mMode and the pickers. The listener must be set
 * through setOnConfirmListener before a button is tapped, or the tap only dismisses.
 */
package com.galrelia.smarthome.ui.dialog

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ConfigLedType

class TimePickDialog : DialogFragment() {

    companion object {
        fun newInstance(title: String, mode: String, value1: Int, value2: Int): TimePickDialog {
            val frag = TimePickDialog()
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            bundle.putString(MODE, mode)
            bundle.putInt(VALUE_1, value1)
            bundle.putInt(VALUE_2, value2)
            frag.arguments = bundle
            return frag
        }

        const val TITLE = "title"
        const val MODE = "mode"
        const val VALUE_1 = "value1"
        const val VALUE_2 = "value2"
    }

    /**
     * Stays ConfigLedType.Day.value until onViewCreated reads the MODE argument, and is passed
     * back unchanged in onConfirmed.
     */
    protected var mMode: String = ConfigLedType.Day.value

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        mRemoveDeviceListener = listener
    }

    interface OnConfirmListener {
        fun onConfirmed(value1: Int, value2: Int, mode: String)
        /**
         * The empty default body lets implementers override only onConfirmed.
         */
        fun onCancel() {
        }
    }

    protected var mRemoveDeviceListener: OnConfirmListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        val wlp = window?.attributes

        // ColorDrawable(0) is fully transparent, so only the inflated layout's own drawing shows,
        // stretched to full width.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_time_pick, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ranges are set before the values from the arguments are assigned. NumberPicker keeps its
        // value inside min..max, so an argument such as 0 is not shown as 0.
        requireView().findViewById<NumberPicker>(R.id.time_picker_2)?.minValue = 1
        requireView().findViewById<NumberPicker>(R.id.time_picker_2)?.maxValue = 24
        requireView().findViewById<NumberPicker>(R.id.time_picker)?.minValue = 1
        requireView().findViewById<NumberPicker>(R.id.time_picker)?.maxValue = 24

        requireView().findViewById<FrameLayout>(R.id.outsize_layout)?.setOnClickListener {
            dismiss()
        }
        // The values are read from the pickers at click time. The ?: 0 fallback applies only when
        // a picker id is missing from the layout.
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.setOnClickListener {
            dismiss()
            mRemoveDeviceListener?.onConfirmed(
                requireView().findViewById<NumberPicker>(R.id.time_picker)?.value ?: 0,
                requireView().findViewById<NumberPicker>(R.id.time_picker_2)?.value ?: 0,
                mMode
            )
        }
        // Cancel reports no values, only onCancel, after dismissing.
        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)?.setOnClickListener {
            dismiss()
            mRemoveDeviceListener?.onCancel()
        }
        // Arguments are null when the dialog is built without newInstance, leaving the pickers and
        // mMode at their defaults.
        arguments?.let { arguments ->
            val title = arguments.getString(TITLE, "")
            requireView().findViewById<TextView>(R.id.title)?.text = title

            mMode = arguments.getString(MODE, ConfigLedType.Day.value)
            val value1 = arguments.getInt(VALUE_1, 0)
            val value2 = arguments.getInt(VALUE_2, 0)
            requireView().findViewById<NumberPicker>(R.id.time_picker)?.value = value1
            requireView().findViewById<NumberPicker>(R.id.time_picker_2)?.value = value2
        }
    }

    // Hides the system header view inside a TimePicker
    private fun hideTimeHeaderLayout(timePicker: TimePicker?) {
        // The header id is looked up by name among the platform resources at runtime.
        val header =
            Resources.getSystem().getIdentifier("time_header", "id", "android")
        timePicker?.findViewById<View>(header)?.visibility =
            View.GONE
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the host's state was saved. Any
     * exception is only logged, and then the dialog does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    /**
     * Returning false stops back presses and outside touches from dismissing through the
     * framework. Outside taps are handled by the outsize_layout click listener instead.
     */
    override fun isCancelable(): Boolean {
        return false
    }
}
