/*
 * Shows a full-screen camera permission warning with cancel and OK buttons and reports the choice
 * through an Int callback. OK reports -1; cancel, and cancelling the dialog with back or an
 * outside touch, report 0. Calling dismiss does not trigger onCancel, so a button tap reports only
 * once. If no callback has been set, the choice is simply not reported.
 */
package com.galrelia.smarthome.ui.device

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R

class GrantCameraWarningDialog : DialogFragment(), View.OnClickListener {

    /**
     * Can be set directly or through setLearnModeOrFanListener; both assign this same field.
     */
    var listener: ((Int) -> Unit)? = null

    companion object {
        const val TAG = "GrantCameraWarningDialog"

        fun newInstance(): GrantCameraWarningDialog {
            val fragment = GrantCameraWarningDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_grant_camera_permisson_warning, container, false)

        root.findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener(this)
        root.findViewById<AppCompatButton>(R.id.btn_ok).setOnClickListener(this)

        return root
    }

    /**
     * The window exists only once the dialog is created, so the transparent background and
     * full-screen size are applied here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_cancel -> {
                listener?.invoke(0)
                dismiss()
            }
            R.id.btn_ok -> {
                // -1 is the same value as DialogInterface.BUTTON_POSITIVE.
                listener?.invoke(-1)
                dismiss()
            }
        }
    }

    fun setLearnModeOrFanListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Back presses and outside touches land here, and report the same 0 as the cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.invoke(0)
    }
}
