/*
 * Shows a non-cancelable confirmation dialog with a title, a message, a labelled checkbox and two
 * buttons, and passes the result to a callback as (confirmed, checked). newInstance keeps the
 * callback on the instance and puts every text in the arguments. onViewCreated copies those texts
 * into the layout and wires the buttons, and onActivityCreated styles the window once the dialog
 * exists. show is replaced by a plain add-and-commit that logs failures instead of throwing them.
 */
package com.galrelia.smarthome.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.galrelia.smarthome.R

class ConfirmWithCheckDialog(val onConfirm: (Boolean, Boolean) -> Unit) : DialogFragment() {
    // Used by the fragment manager when it recreates the dialog; the original callback is not
    // available then.
    constructor() : this({ _, _ -> })

    companion object {
        private const val TITLE = "title"
        private const val MSG = "msg"
        private const val CHECK_MESSAGE = "check_message"
        private const val BTN_POS = "pos"
        private const val BTN_NAV = "nav"
        fun newInstance(
            title: String?,
            msg: String?,
            checkMessage: String,
            posTitle: String,
            navTitle: String,
            onConfirm: (Boolean, Boolean) -> Unit
        ): ConfirmWithCheckDialog {
            // Only the texts go into the bundle; title and message may be null.
            return ConfirmWithCheckDialog(onConfirm).apply {
                val arg = Bundle()
                arg.putString(TITLE, title)
                arg.putString(MSG, msg)
                arg.putString(CHECK_MESSAGE, checkMessage)
                arg.putString(BTN_POS, posTitle)
                arg.putString(BTN_NAV, navTitle)
                arguments = arg
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_alert_with_check, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            requireView().findViewById<TextView>(R.id.title_remove_dialog)
                ?.text = it.getString(TITLE)
            requireView().findViewById<TextView>(R.id.msg_remove)
                ?.text = it.getString(MSG)
            requireView().findViewById<TextView>(R.id.check_box_message)
                ?.text = it.getString(CHECK_MESSAGE)
            requireView().findViewById<AppCompatButton>(R.id.yes_remove)
                ?.text = it.getString(BTN_POS)
            requireView().findViewById<AppCompatButton>(R.id.cancel_remove)
                ?.text = it.getString(BTN_NAV)
        }
        // The checkbox state is read only on confirm, while the view still exists; cancel always
        // reports (false, false).
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)
            ?.setOnClickListener {
                onConfirm(true, requireView().findViewById<AppCompatCheckBox>(R.id.check_box).isChecked)
                dismiss()
            }
        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)
            ?.setOnClickListener {
                onConfirm(false, false)
                dismiss()
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog is expected to exist here. The transparent background lets the inflated
        // layout supply its own look, and the window is stretched to full width with its height
        // following the content.
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Back presses and outside touches no longer close it, so the user closes it through the
        // two buttons.
        isCancelable = false
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Commits a plain add instead of calling the base show. If the transaction throws, for
        // example after state has been saved, the error is logged and the dialog is not shown.
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }
}
