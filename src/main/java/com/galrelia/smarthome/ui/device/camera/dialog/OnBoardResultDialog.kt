/*
 * Shows a non-cancellable success or failure screen after camera onboarding, with one button that
 * dismisses it and passes typeCallBack to onBackClick. The outcome travels in the fragment
 * arguments, set in init. The failure title, message, button text and callback type are plain
 * fields that the setters fill and onViewCreated reads once, so they must be set before the view
 * is created. On success the custom texts are ignored and fixed strings are shown.
 */
package com.galrelia.smarthome.ui.device.camera.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.galrelia.smarthome.R

class OnBoardResultDialog(val isSuccess: Boolean, val onBackClick: (typeCallBack: Int) -> Unit) :
    DialogFragment() {
    // Used by the fragment manager when it recreates the dialog: the outcome comes back from the
    // arguments, but the original callback is not available then.
    constructor() : this(false, {})

    init {
        // onViewCreated reads the outcome from these arguments, not from isSuccess.
        arguments = Bundle().apply { putBoolean(ARGUMENT_SUCCESS, isSuccess) }
    }

    var failMessage: String? = null
    var txtButton: String? = null
    var titleDialog: String? = null
    /**
     * Defaults to 1, back to list; the button hands this value to onBackClick.
     */
    var typeCallBack = TYPE_CALLBACK_BACK_TO_LIST

    companion object {
        /**
         * Values passed to onBackClick: 0 asks for a retry, 1 asks to return to the list.
         */
        const val TYPE_CALLBACK_RETRY = 0
        const val TYPE_CALLBACK_BACK_TO_LIST = 1
        const val ARGUMENT_SUCCESS = "ARGUMENT_SUCCESS"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_onboad_result, container, false)
        // Consumes every touch on the root view.
        view.setOnTouchListener { _, _ ->
            return@setOnTouchListener true
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
        if (requireArguments().getBoolean(ARGUMENT_SUCCESS)) {
            requireView().findViewById<AppCompatImageView>(R.id.ic_result)
                ?.setImageResource(R.drawable.ic_camera_onboard_success)
            requireView().findViewById<TextView>(R.id.result_text)
                ?.text = getString(R.string.successful)
            requireView().findViewById<TextView>(R.id.result_desc)
                ?.text = getString(R.string.connect_camera_successful)
            requireView().findViewById<MaterialButton>(R.id.back_to_device)
                ?.text = getString(R.string.back_to_list_device)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.ic_result)
                ?.setImageResource(R.drawable.ic_camera_onboard_failed)
            requireView().findViewById<TextView>(R.id.result_text)
                ?.text = titleDialog ?: getString(R.string.connect_failed)
            requireView().findViewById<TextView>(R.id.result_text)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_dialog_onboard_text_red))
            requireView().findViewById<TextView>(R.id.result_desc)
                ?.text = failMessage ?: getString(R.string.please_check_wifi_again)
            requireView().findViewById<MaterialButton>(R.id.back_to_device)
                ?.text = txtButton ?: getString(R.string.back_to_list_device)
        }
        requireView().findViewById<MaterialButton>(R.id.back_to_device)?.setOnClickListener {
            // Dismisses before calling back, so the callback runs while the dialog is already
            // closing.
            dismiss()
            onBackClick.invoke(typeCallBack)
        }
    }

    fun setFailContent(content: String?) {
        this.failMessage = content
    }

    fun setTitle(title: String?) {
        titleDialog = title
    }

    fun setTypeCallBackDialog(type: Int) {
        typeCallBack = type
    }

    fun setTextButton(textButton: String?) {
        this.txtButton = textButton
    }
}
