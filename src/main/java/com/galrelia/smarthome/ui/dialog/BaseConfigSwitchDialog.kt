/*
 * Shows a titled dialog with an arc seek bar whose 0-based progress stands for a 1-based percent
 * value, and leaves saving to subclasses through handleSaveResult. onViewCreated wires the outer
 * frame, confirm and cancel buttons, then calls initData, which reads title, mode and value from
 * the arguments. initData then attaches the bar's listeners and sets its starting position from
 * mValue. mValue and mMode are shared with subclasses, and mRemoveDeviceListener is notified on
 * confirm by the subclass and on cancel here.
 */
package com.galrelia.smarthome.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.marcinmoskala.arcseekbar.ProgressListener
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ConfigLedType

abstract class BaseConfigSwitchDialog : DialogFragment() {
    companion object {
        const val TITLE = "title"
        const val MODE = "mode"
        const val VALUE = "value"
    }

    /**
     * One-based value; the bar holds mValue - 1, so 40 sits at progress 39.
     */
    protected var mValue = 0;
    protected var mMode = ConfigLedType.Day.value;
    /**
     * Nullable; when unset, the buttons only dismiss the dialog.
     */
    protected var mRemoveDeviceListener: OnConfirmListener? = null

    interface OnConfirmListener {
        fun onConfirmed(value: Int, mode: String)
        /**
         * Empty default so implementers need only provide onConfirmed.
         */
        fun onCancel(){

        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        mRemoveDeviceListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        window?.attributes
        // A transparent background and full-width, content-height window let the inflated layout
        // draw its own frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_config_br_vib, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping the outer frame dismisses without calling onCancel, unlike the cancel button.
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)?.setOnClickListener {
            dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.setOnClickListener {
            handleSaveResult()
        }
        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)?.setOnClickListener {
            dismiss()
            mRemoveDeviceListener?.onCancel()
        }

        initData()
    }


    open fun initData() {
        val args = arguments
        if (args != null) {
            val title: String? = args.getString(TITLE, "");
            requireView().findViewById<TextView>(R.id.title)?.text = title
            mMode = args.getString(MODE, ConfigLedType.Day.value)
            // A missing value defaults to 1, which puts the bar at progress 0.
            mValue = args.getInt(VALUE, 1)
            setupSeekBar();
            initValueSeekBar();
        }
    }

    protected abstract fun handleSaveResult()


    protected open fun initValueSeekBar() {
        // Converts the 1-based value back to the bar's 0-based progress.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress = mValue - 1
    }

    protected open fun setupSeekBar() {
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                // Shows progress plus one and the percent string, so progress 0 reads as 1.
                requireView().findViewById<TextView>(R.id.value)?.text = "${progress + 1}${resources.getString(R.string.percent)}"
            }
        }
        // Sets the same text when the user lifts their finger.
        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.onStopTrackingTouch = object : ProgressListener {
            override fun invoke(progress: Int) {
                requireView().findViewById<TextView>(R.id.value)?.text = "${progress + 1}${resources.getString(R.string.percent)}"
            }
        }

    }


    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            // Allowing state loss lets the commit go through after the host has saved its state;
            // any exception is logged and the dialog is not shown.
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    override fun isCancelable(): Boolean {
        // Always reports false to anything that queries it.
        return false;
    }


}
