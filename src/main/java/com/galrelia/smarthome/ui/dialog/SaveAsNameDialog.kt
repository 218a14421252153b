/*
 * Asks the user for a name when saving as a scene or as an automation, and reports the result
 * through OnConfirmListener. newInstance stores the save type in the arguments, and onCreateView
 * reads it and makes the dialog non-cancelable. onViewCreated then sets up the title, a
 * 50-character input, and the save, cancel and outside-tap actions. A text watcher enables the
 * save button only when the trimmed input is non-empty. The listener must be set before a tap, or
 * the result is dropped.
 */
package com.galrelia.smarthome.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText

class SaveAsNameDialog : DialogFragment() {

    /**
     * Public, and also set through setOnConfirmListener; when it is null, taps only close the
     * dialog.
     */
    var mConfirmListener: OnConfirmListener? = null
    /**
     * Stays the scene type when the arguments lack the key.
     */
    private var mSaveType = SAVE_AS_SCENE

    interface OnConfirmListener {
        fun onConfirmed(name: String)
        fun onCancel()
    }

    companion object {
        const val KEY_SAVE_TYPE = "SAVE_AS_TYPE"
        const val SAVE_AS_SCENE = 1
        const val SAVE_AS_AUTO = 2

        fun newInstance(saveAsType: Int) = SaveAsNameDialog().apply {
            arguments = Bundle().apply {
                // Stored as a boxed Int through putSerializable and read back with getInt in
                // onCreateView.
                putSerializable(KEY_SAVE_TYPE, saveAsType)
            }
        }
    }

    /**
     *  Set Listener
     */
    fun setOnConfirmListener(listener: OnConfirmListener) {
        mConfirmListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // requireArguments throws when no arguments bundle exists, so this dialog depends on being
        // built through newInstance.
        if (requireArguments().containsKey(KEY_SAVE_TYPE)) {
            mSaveType = requireArguments().getInt(KEY_SAVE_TYPE)
        }

        // Back press and touches outside the window do not close the dialog; outsize_layout has
        // its own tap handler that cancels.
        isCancelable = false
        return inflater.inflate(R.layout.dialog_save_as_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<FrameLayout>(R.id.outsize_layout)
            ?.setOnClickListener { dismiss(); mConfirmListener?.onCancel() }

        // The scene type keeps the layout's default title.
        if (SAVE_AS_AUTO == mSaveType) {
            requireView().findViewById<TextView>(R.id.nameTitle)?.text =
                getString(R.string.name_of_auto)
        }

        requireView().findViewById<SearchEditText>(R.id.saveAsName)?.setMaxLength(50)
        requireView().findViewById<SearchEditText>(R.id.saveAsName)?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Whitespace-only text leaves save disabled, and clearing the field through the
                // right drawable also passes through here.
                override fun afterTextChanged(name: Editable?) {
                    requireView().findViewById<AppCompatButton>(R.id.yes_save)?.isEnabled =
                        name.toString().trim().isNotEmpty()
                }

            })

        /**
         *   Save
         */
        requireView().findViewById<AppCompatButton>(R.id.yes_save)?.setOnClickListener {
            dismiss()
            // The name is passed as typed, without trimming; null or empty text sends nothing, not
            // even onCancel.
            val name = requireView().findViewById<SearchEditText>(R.id.saveAsName)?.text?.toString()
            if (mConfirmListener != null && name.isNullOrEmpty().not()) {
                mConfirmListener?.onConfirmed(name!!)
            }
        }

        /**
         * Cancel
         */
        requireView().findViewById<AppCompatButton>(R.id.cancel)?.setOnClickListener {
            // The keyboard is hidden only on this path; the save and outside-tap paths do not call
            // it.
            AppUtils.hideSoftKeyboard(
                requireContext(),
                requireView().findViewById<TextView>(R.id.nameTitle)
            )
            dismiss()
            mConfirmListener?.onCancel()
        }

        // Clearing the text fires afterTextChanged, which disables the save button.
        requireView().findViewById<SearchEditText>(R.id.saveAsName)?.onRightDrawableClicked {
            it.text?.clear()
        }

    }
}
