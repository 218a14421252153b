/*
 * Confirms a learned command with three actions. The test button runs testCommand and leaves the
 * dialog open, the confirm button dismisses and runs confirmCommand, and cancel only dismisses.
 * Both callbacks come through the constructor, so an instance recreated by the system holds no-op
 * lambdas.
 */
package com.galrelia.smarthome.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.device.DeviceUtils
import kotlinx.android.synthetic.main.dialog_confirm_learn.*

class LearnConfirmDialog(
    val testCommand: () -> Unit,
    val confirmCommand: () -> Unit
) : DialogFragment() {
    // Used by the fragment manager when it recreates the dialog: the original callbacks are not
    // available then.
    constructor() : this({}, {})

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        val wlp = window?.attributes
        // The window is transparent and full-width, and its height wraps the content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_confirm_learn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        yes_remove?.setOnClickListener {
            dismiss()
            confirmCommand.invoke()
        }

        cancel_remove?.setOnClickListener {
            dismiss()
        }

        // Test taps do not dismiss, so testCommand can run any number of times before the user
        // confirms or cancels.
        DeviceUtils.setPushDownAnim(btn_test_cmd, View.OnClickListener {
            testCommand.invoke()
        })
    }
}
