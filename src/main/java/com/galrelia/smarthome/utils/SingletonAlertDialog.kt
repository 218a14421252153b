/*
 * Shows one alert dialog at a time from a single shared instance, built from the dialog_alert
 * layout with a title, a message and one confirm button. Each show variant first dismisses the
 * dialog already held in the dialog field, then builds a new non-cancelable Dialog into it. A
 * button press dismisses that dialog and then, where a listener was given, calls onConfirm.
 * showWithCountDown also keeps a self-reposting Runnable in the runnable field that rewrites the
 * message each second and closes the dialog when the count reaches zero. Any exception thrown
 * while building or showing is logged and swallowed, so callers never see a failure.
 */
package com.galrelia.smarthome.utils

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R

/**
 * The private constructor means the only way to get an object is through the companion's instance
 * or getInstance.
 */
class SingletonAlertDialog private constructor() {

    /**
     * Holds the most recently built dialog; dismiss hides it but never clears this reference.
     */
    private var dialog: Dialog? = null
    /**
     * Countdown tick for the current showWithCountDown call; it reads this field to re-post
     * itself.
     */
    private var runnable: Runnable? = null

    /**
     * From Java this also generates an overload without positive.
     */
    @JvmOverloads
    fun show(context: Context?, title: String?, msg: String?, positive: String? = null) {
        try {
            dismiss()
            // With a null context the field becomes null, so the let block is skipped and nothing
            // is shown, though any earlier dialog was already dismissed.
            dialog = if (context != null) Dialog(
                context,
                android.R.style.Theme_Translucent_NoTitleBar
            ) else null
            dialog?.let {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.setContentView(R.layout.dialog_alert)
                it.setCancelable(false)
                val txtTitle = it.findViewById<TextView>(R.id.init_dialog_tv_title)
                txtTitle?.text = title
                val txtMsg = it.findViewById<TextView>(R.id.init_dialog_tv_msg)
                txtMsg?.text = msg
                val btnOk = it.findViewById<Button>(R.id.init_dialog_btnLeft)
                // A null or empty positive falls back to the R.string.ok text.
                btnOk?.text =
                    if (TextUtils.isEmpty(positive)) context?.getString(R.string.ok) else positive
                btnOk?.setOnClickListener { dismiss() }
                if (it.isShowing) {
                    return
                }
                it.show()
            }
        } catch (e: Exception) {
            Logger.e("Dialog alert error $e")
        }
    }

    @JvmOverloads
    fun show(
        context: Context?,
        title: String?,
        msg: String?,
        positive: String? = null,
        listener: AlertConfirmListener?
    ) {
        try {
            dismiss()
            dialog = if (context != null) Dialog(
                context,
                android.R.style.Theme_Translucent_NoTitleBar
            ) else null
            dialog?.let {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.setContentView(R.layout.dialog_alert)
                it.setCancelable(false)
                val txtTitle = it.findViewById<TextView>(R.id.init_dialog_tv_title)
                txtTitle?.text = title
                val txtMsg = it.findViewById<TextView>(R.id.init_dialog_tv_msg)
                txtMsg?.text = msg
                val btnOk = it.findViewById<Button>(R.id.init_dialog_btnLeft)
                btnOk?.text =
                    if (TextUtils.isEmpty(positive)) context?.getString(R.string.ok) else positive
                btnOk?.setOnClickListener {
                    dismiss()
                    listener?.onConfirm()
                }
                // Skips showing when the host activity is already finishing, so no dialog is shown
                // for an activity that is closing.
                if (it.isShowing || (context is AppCompatActivity && context.isFinishing)) {
                    return
                }
                it.show()
            }
        } catch (e: Exception) {
            LogUtils.e("Dialog alert error")
        }
    }

    @JvmOverloads
    fun showWithCountDown(
        context: Context?, title: String?, formatMsg: String? = "", timeCountDown: Int,
        positive: String? = null, listener: AlertConfirmListener? = null
    ) {
        try {
            dismiss()
            dialog = if (context != null) Dialog(
                context,
                android.R.style.Theme_Translucent_NoTitleBar
            ) else null
            dialog?.let {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.setContentView(R.layout.dialog_alert)
                it.setCancelable(false)
                val txtTitle = it.findViewById<TextView>(R.id.init_dialog_tv_title)
                txtTitle?.text = title
                val txtMsg = it.findViewById<TextView>(R.id.init_dialog_tv_msg)
                txtMsg?.text = String.format(formatMsg!!, timeCountDown)
                // Example: timeCountDown 3 shows the message formatted with 3, then 2 after one
                // second and 1 after two seconds, and at three seconds time reaches 0 and the
                // dialog closes.
                var time = timeCountDown

                // Ticks once a second, updating the message until the countdown ends, then closes the dialog
                runnable = null
                runnable = Runnable {
                    // Stops the chain once this dialog is gone, either dismissed by the button or
                    // replaced by a later show call, so stale ticks do nothing.
                    if (!it.isShowing) return@Runnable
                    time--
                    if (time > 0) {
                        txtMsg?.text = String.format(formatMsg!!, time)
                        txtMsg?.postDelayed(runnable, 1000)
                    } else {
                        // The automatic close does not call the listener; onConfirm runs only on a
                        // button press.
                        it.dismiss()
                    }
                }
                // The first tick is delayed one second so the starting value stays visible for a
                // full second.
                txtMsg?.postDelayed(runnable, 1000)

                val btnOk = it.findViewById<Button>(R.id.init_dialog_btnLeft)
                btnOk?.text =
                    if (TextUtils.isEmpty(positive)) context?.getString(R.string.ok) else positive
                btnOk?.setOnClickListener {
                    dismiss()
                    listener?.onConfirm()
                }
                if (it.isShowing || (context is AppCompatActivity && context.isFinishing)) {
                    return
                }
                it.show()
            }
        } catch (e: Exception) {
            LogUtils.e("Dialog alert error")
        }
    }

    fun showDialogDisAllowCancelable(
        context: Context, title: String?, msg: String?, listener: AlertConfirmListener?
    ) {
        try {
            dismiss()
            // Unlike the other variants, this one needs a non-null context, uses the fullscreen
            // translucent theme and always labels the button with R.string.ok.
            dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            dialog?.let {
                it.requestWindowFeature(Window.FEATURE_NO_TITLE)
                it.setContentView(R.layout.dialog_alert)
                it.setCancelable(false)
                val txtTitle = it.findViewById<TextView>(R.id.init_dialog_tv_title)
                txtTitle?.text = title
                val txtMsg = it.findViewById<TextView>(R.id.init_dialog_tv_msg)
                txtMsg?.text = msg
                val btnOk = it.findViewById<Button>(R.id.init_dialog_btnLeft)
                btnOk?.text = context.getString(R.string.ok)
                btnOk?.setOnClickListener {
                    dismiss()
                    listener?.onConfirm()
                }
                if (it.isShowing) {
                    return
                }
                it.show()
            }
        } catch (e: Exception) {
            LogUtils.e("Dialog alert error")
        }
    }

    fun getMessage(): String {
        // Reads the message view of the current dialog, even after it has been dismissed.
        val view = if (dialog != null) dialog!!.findViewById<TextView>(R.id.init_dialog_tv_msg) else null
        val text = if (view != null) view.text else null
        // When there is no dialog, text is null and Kotlin's toString on null gives the string
        // "null".
        return text.toString()
    }

    val isShowing: Boolean
        get() = if (dialog != null) dialog!!.isShowing else false

    /**
     * Only hides a dialog that is showing; calling it with no dialog or a hidden one does nothing.
     */
    fun dismiss() {
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
    }

    interface AlertConfirmListener {
        fun onConfirm()
    }

    companion object {
        private var ourInstance: SingletonAlertDialog? = null

        /**
         * Renames the Java getter to instanceValue so it does not clash with the getInstance
         * function below.
         */
        @get:JvmName("instanceValue")
        val instance: SingletonAlertDialog?
            get() {
                // Double-checked creation: the lock is taken only while no instance exists, and
                // the second check inside it stops two threads from both creating one.
                if (ourInstance == null) {
                    synchronized(SingletonAlertDialog::class.java) {
                        if (ourInstance == null) ourInstance = SingletonAlertDialog()
                    }
                }
                return ourInstance
            }

        /**
         * Function form of [instance], which Java and Kotlin callers use.
         */
        @JvmStatic
        fun getInstance(): SingletonAlertDialog? = instance

        /**
         * Drops the shared reference so the next access creates a new object; it does not dismiss
         * a dialog the old object is still showing.
         */
        fun clear() {
            if (instance != null) {
                ourInstance = null
            }
        }
    }
}
