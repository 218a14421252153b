/*
 * Shows a full-screen guide dialog whose one wired button dismisses it and then runs the action
 * given to newInstance. The device type travels in the arguments bundle, so it survives
 * recreation, while the action does not. show adds the fragment in a plain transaction and logs
 * any exception instead of throwing it.
 */
package com.galrelia.smarthome.ui.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.galrelia.smarthome.R
import kotlinx.android.synthetic.main.replace_device_dialog.*

class GuideReplaceDeviceDialog(val action: () -> Unit) : DialogFragment() {
    // Used by the fragment manager when it recreates the dialog: deviceType comes back from the
    // arguments, but the original callback is not available then.
    constructor() : this({})

    companion object {
        private const val DEVICE_TYPE = "device_type"
        fun newInstance(deviceType: String, action: () -> Unit): GuideReplaceDeviceDialog {
            val fragment = GuideReplaceDeviceDialog(action)
            fragment.arguments = Bundle().apply {
                putString(DEVICE_TYPE, deviceType)
            }
            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        val wlp = window?.attributes
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.replace_device_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // dismiss() only schedules the removal, so the dialog is still attached while action runs.
        yes_remove?.setOnClickListener {
            dismiss()
            action.invoke()
        }
        val deviceType = arguments?.getString(DEVICE_TYPE) ?: ""
    }

    // Always returns false, whatever setCancelable was given.
    override fun isCancelable(): Boolean = false

    // commit() throws IllegalStateException once the activity has saved its state. The catch turns
    // that into a log entry, and in that case the dialog is not shown.
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            Log.d(AcceptDialog::class.java.simpleName, "Exception", e)
        }
    }
}
