/*
 * Plain dialog that shows a message with an optional cancel button while work runs. onCreate drops
 * the title bar, gives the window a transparent background and full width, and inflates the
 * layout. It then fills in the message and shows or hides the button according to showCancel.
 */
package com.galrelia.smarthome.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.galrelia.smarthome.R

class BleProgressDialog(val activity: Activity, val msg: String, val listener: OnCancelProgress?, val showCancel: Boolean = true) : Dialog(activity) {

    interface OnCancelProgress {
        fun onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = window
        window?.attributes
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        setContentView(R.layout.fragment_process)
        findViewById<TextView>(R.id.msg_process)?.text = msg

        // GONE removes the button from the layout entirely rather than leaving an empty gap.
        findViewById<AppCompatButton>(R.id.cancel_action)?.visibility = if(!showCancel)
            View.GONE
        else
            View.VISIBLE

        findViewById<AppCompatButton>(R.id.cancel_action)?.setOnClickListener {
            dismiss()
            // With a null listener, cancel only dismisses.
            listener?.onCancel()
        }
    }



}
