/*
 * Shows a dialog with Learn and Cancel buttons that carries an optional temperature through to a
 * callback. newInstance stores the temperature in arguments only when one is given. onCreateView
 * reads it back into temp, and Learn passes temp to the listener before dismissing, while Cancel
 * just dismisses.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R

class AirConditionerLearnSingleDialogFragment : DialogFragment(), View.OnClickListener {

    /**
     * Stays null when newInstance got no temperature, because then no arguments bundle exists and
     * the safe call yields null.
     */
    var temp: Int? = null
    var listener: ((Int?) -> Unit)? = null

    companion object {
        const val ARGUMENT_TEMPERATURE = "ARGUMENT_TEMPERATURE"
        const val TAG = "AirConditionerLearnSingleDialogFragment"

        fun newInstance(temp: Int? = null): AirConditionerLearnSingleDialogFragment {
            return AirConditionerLearnSingleDialogFragment().apply {
                if (temp != null) {
                    val bundle = Bundle()
                    bundle.putInt(ARGUMENT_TEMPERATURE, temp)

                    arguments = bundle
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_air_conditioner_single_value, container, false)

        // If arguments were set without this key, getInt would give 0 rather than null;
        // newInstance never sets a bundle without it.
        temp = arguments?.getInt(ARGUMENT_TEMPERATURE)

        view.findViewById<AppCompatButton>(R.id.buttonLearn).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.buttonLearn -> {
                // May pass null; for example, newInstance() with no temperature leaves temp null
                // here.
                listener?.invoke(temp)

                dismiss()
            }

            R.id.buttonCancel -> {
                dismiss()
            }
        }
    }

    fun setLearnSingleListener(listener: (temp: Int?) -> Unit) {
        this.listener = listener
    }
}
