/*
 * Shows a dialog with four radio choices that serve either as air-conditioner modes or as fan
 * speeds, and returns the chosen value to a callback set by the caller. newInstance packs the
 * starting value and the mode/fan selector into arguments. onCreateView reads them back, checks
 * the matching button, relabels the title and buttons for the chosen kind, and wires click
 * handlers that keep modeValue in step with the checked button. Learn hands modeValue to the
 * listener and dismisses, while Cancel only dismisses. The listener is a plain field rather than
 * an argument, so it has to be set on each instance that is shown.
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
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R

class AirConditionerLearnModeAndFanDialogFragment : DialogFragment(), View.OnClickListener {

    /**
     * Current selection. It starts as AUTO, is overwritten from the arguments and then by each
     * radio click, and is the value sent on Learn.
     */
    var modeValue = ModeFanValue.AUTO.value
    /**
     * Picks which set of labels onCreateView applies; a value matching neither MODE nor FAN leaves
     * the layout's own labels.
     */
    var modeFan = ModeFan.MODE.type
    /**
     * Called with modeValue when Learn is pressed; while null, Learn only dismisses.
     */
    var listener: ((Int) -> Unit)? = null

    companion object {
        const val ARGUMENT_MODE = "ARGUMENT_MODE"
        const val ARGUMENT_MODE_FAN = "ARGUMENT_MODE_FAN"
        const val TAG = "AirConditionerLearnModeDialogFragment"

        /**
         * Both values always go into the bundle, so onCreateView reads real values rather than the
         * 0 that getInt returns for a missing key.
         */
        fun newInstance(modeValue: Int, modeFan: Int): AirConditionerLearnModeAndFanDialogFragment {
            return AirConditionerLearnModeAndFanDialogFragment().apply {
                val bundle = Bundle()
                bundle.putInt(ARGUMENT_MODE, modeValue)
                bundle.putInt(ARGUMENT_MODE_FAN, modeFan)

                arguments = bundle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_air_conditioner_mode, container, false)

        // Read before the checks below so the pre-checked button reflects the passed value instead
        // of the AUTO default.
        arguments?.apply {
            modeValue = getInt(ARGUMENT_MODE)
            modeFan = getInt(ARGUMENT_MODE_FAN)
        }

        when {
            // At most one branch runs. A modeValue matching none of the four leaves every button
            // unchecked, yet Learn still sends that value.
            modeValue == ModeFanValue.AUTO.value -> view.findViewById<AppCompatRadioButton>(R.id.radioAuto).isChecked =
                true
            modeValue == ModeFanValue.COOL.value -> view.findViewById<AppCompatRadioButton>(R.id.radioCool).isChecked =
                true
            modeValue == ModeFanValue.DRY.value -> view.findViewById<AppCompatRadioButton>(R.id.radioDry).isChecked =
                true
            modeValue == ModeFanValue.HEAT.value -> view.findViewById<AppCompatRadioButton>(R.id.radioHeat).isChecked =
                true
        }

        // Only the texts differ between the two kinds; the value each button stores is the same in
        // both.
        if (modeFan == ModeFan.MODE.type) {
            view.findViewById<AppCompatTextView>(R.id.textTitle).text = resources.getString(
                R.string.air_conditioner_learn_setup_mode
            )
            view.findViewById<AppCompatRadioButton>(R.id.radioAuto).text =
                resources.getString(R.string.air_conditioner_learn_setup_auto)
            view.findViewById<AppCompatRadioButton>(R.id.radioCool).text =
                resources.getString(R.string.air_conditioner_learn_setup_cool)
            view.findViewById<AppCompatRadioButton>(R.id.radioHeat).text =
                resources.getString(R.string.air_conditioner_learn_setup_heat)
            view.findViewById<AppCompatRadioButton>(R.id.radioDry).text =
                resources.getString(R.string.air_conditioner_learn_setup_dry)
        } else if (modeFan == ModeFan.FAN.type) {
            view.findViewById<AppCompatTextView>(R.id.textTitle).text = resources.getString(
                R.string.air_conditioner_learn_setup_fan
            )
            // In fan mode the buttons keep their mode values. For example, tapping the low button
            // (radioCool) sets modeValue to ModeFanValue.COOL.value, and that is what the listener
            // receives.
            view.findViewById<AppCompatRadioButton>(R.id.radioAuto).text =
                resources.getString(R.string.air_conditioner_learn_setup_fan_auto)
            view.findViewById<AppCompatRadioButton>(R.id.radioCool).text =
                resources.getString(R.string.air_conditioner_learn_setup_fan_low)
            view.findViewById<AppCompatRadioButton>(R.id.radioHeat).text =
                resources.getString(R.string.air_conditioner_learn_setup_fan_medium)
            view.findViewById<AppCompatRadioButton>(R.id.radioDry).text =
                resources.getString(R.string.air_conditioner_learn_setup_fan_height)
        }

        // The radio buttons are not in one group, so each click checks its own button and clears the others
        view.findViewById<AppCompatRadioButton>(R.id.radioAuto).setOnClickListener {
            view.findViewById<AppCompatRadioButton>(R.id.radioAuto).isChecked = true
            view.findViewById<AppCompatRadioButton>(R.id.radioCool).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioHeat).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioDry).isChecked = false

            modeValue = ModeFanValue.AUTO.value
        }

        view.findViewById<AppCompatRadioButton>(R.id.radioDry).setOnClickListener {
            view.findViewById<AppCompatRadioButton>(R.id.radioAuto).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioCool).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioHeat).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioDry).isChecked = true

            modeValue = ModeFanValue.DRY.value
        }


        view.findViewById<AppCompatRadioButton>(R.id.radioCool).setOnClickListener {
            view.findViewById<AppCompatRadioButton>(R.id.radioAuto).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioCool).isChecked = true
            view.findViewById<AppCompatRadioButton>(R.id.radioHeat).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioDry).isChecked = false

            modeValue = ModeFanValue.COOL.value
        }

        view.findViewById<AppCompatRadioButton>(R.id.radioHeat).setOnClickListener {
            view.findViewById<AppCompatRadioButton>(R.id.radioAuto).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioCool).isChecked = false
            view.findViewById<AppCompatRadioButton>(R.id.radioHeat).isChecked = true
            view.findViewById<AppCompatRadioButton>(R.id.radioDry).isChecked = false

            modeValue = ModeFanValue.HEAT.value
        }

        // Both buttons share this fragment's onClick, which tells them apart by view id.
        view.findViewById<AppCompatButton>(R.id.buttonLearn).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after the dialog exists so its window can be changed. The transparent background
        // lets the layout draw its own shape, and MATCH_PARENT makes the window cover the screen.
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
                // Sends the last selection, whether it came from the arguments or a click; dismiss
                // comes after, so the listener runs while the dialog is still showing.
                listener?.invoke(modeValue)

                dismiss()
            }

            R.id.buttonCancel -> {
                dismiss()
            }
        }
    }

    /**
     * Same as assigning listener directly; it must be called before Learn is pressed for the value
     * to be delivered.
     */
    fun setLearnModeOrFanListener(listener: (modeOrFanValue: Int) -> Unit) {
        this.listener = listener
    }
}
