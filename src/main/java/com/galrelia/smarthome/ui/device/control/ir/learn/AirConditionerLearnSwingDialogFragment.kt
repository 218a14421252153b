/*
 * Shows a dialog for choosing the swing value to learn for an air conditioner. newInstance packs a
 * starting swing value and a horizontal or vertical type into the arguments. onCreateView reads
 * them back, checks the matching radio button and picks the title. Radio clicks update swingValue.
 * Learn passes that value to the listener set through setLearnSwingListener and then dismisses,
 * while Cancel only dismisses.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R

class AirConditionerLearnSwingDialogFragment : DialogFragment(), View.OnClickListener {
    /**
     * These defaults hold only when no arguments are set; newInstance always sets both keys, so
     * onCreateView replaces them.
     */
    var swingValue = SwingValue.ON.value
    var swingHV = SwingType.HORIZONTAL.type
    /**
     * Called with the chosen swingValue only when Learn is pressed; when it is null, Learn just
     * dismisses.
     */
    var listener: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_air_conditioner_swing, container, false)
        arguments?.let { arg ->
            swingValue = arg.getInt(ARGUMENT_SWING)
            swingHV = arg.getInt(ARGUMENT_SWING_H_V)
        }
        // A value that matches neither ON nor OFF leaves both radio buttons unchecked until the
        // user picks one.
        when (swingValue) {
            SwingValue.ON.value -> {
                view.findViewById<AppCompatRadioButton>(R.id.radioOn).isChecked = true
            }
            SwingValue.OFF.value -> {
                view.findViewById<AppCompatRadioButton>(R.id.radioOff).isChecked = true
            }
        }

        // swingHV only chooses the title text and is never passed to the listener.
        when (swingHV) {
            SwingType.HORIZONTAL.type -> {
                view.findViewById<AppCompatTextView>(R.id.textTitle).text =
                    resources.getString(R.string.air_conditioner_learn_swing_horizontal)
            }
            SwingType.VERTICAL.type -> {
                view.findViewById<AppCompatTextView>(R.id.textTitle).text =
                    resources.getString(R.string.air_conditioner_learn_swing_vertical)
            }
        }

        // Each click sets both buttons explicitly so exactly one stays checked, and records the
        // choice in swingValue.
        view.findViewById<AppCompatRadioButton>(R.id.radioOn).setOnClickListener {
            view.findViewById<AppCompatRadioButton>(R.id.radioOn).isChecked = true
            view.findViewById<AppCompatRadioButton>(R.id.radioOff).isChecked = false
            swingValue = SwingValue.ON.value
        }

        view.findViewById<AppCompatRadioButton>(R.id.radioOff).setOnClickListener {
            view.findViewById<AppCompatRadioButton>(R.id.radioOn).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioOff).isChecked = true
            swingValue = SwingValue.OFF.value
        }
        view.findViewById<AppCompatButton>(R.id.buttonLearn).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after the dialog exists, so its window can be made transparent and stretched
        // to fill the screen.
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.buttonLearn -> {
                // The listener gets the current choice before the dialog is dismissed.
                listener?.invoke(swingValue)
                dismiss()
            }
            R.id.buttonCancel -> {
                dismiss()
            }
        }
    }

    fun setLearnSwingListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    companion object {
        const val TAG = "AirConditionerLearnSwingDialogFragment"
        const val ARGUMENT_SWING = "ARGUMENT_SWING"
        const val ARGUMENT_SWING_H_V = "ARGUMENT_SWING_H_V"

        /**
         * modeValue is stored as the swing value and modeFan as the horizontal or vertical type
         * that onCreateView reads back.
         */
        fun newInstance(modeValue: Int, modeFan: Int) = AirConditionerLearnSwingDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(ARGUMENT_SWING, modeValue)
                putInt(ARGUMENT_SWING_H_V, modeFan)
            }
        }
    }
}
