/*
 * Shows a plain dialog with a title and a seconds countdown while a Zigbee scan runs. The caller
 * constructs and shows the dialog, then calls startScanZigbee with a duration in seconds. Every
 * second, the CountDownTimer writes the remaining seconds into msg_process. When the time runs
 * out, it reports onFinishScan and closes the dialog. The cancel button stops the timer before
 * reporting onCancelPress, so onFinishScan does not follow a cancel.
 */
package com.galrelia.smarthome.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils

class ZigbeeScanDialog(
        val activity: Activity,
        val titleMsg: String,
        val listener: CancelActionListener?
) : Dialog(activity) {

    // MARK: - Properties
    private var mCountDownTimer: CountDownTimer? = null

    interface CancelActionListener {
        fun onCancelPress()
        /**
         * The default body does nothing, so listeners that only care about cancel can skip this
         * method.
         */
        fun onFinishScan() {
            return
        }
    }

    // MARK: - init
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            val params: WindowManager.LayoutParams = attributes
            // set dialog background color alpha
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // set dialog full width
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        setContentView(R.layout.fragment_process)

        findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.title)?.text = titleMsg
        // "--" stays in place until the first tick writes a seconds value.
        findViewById<TextView>(R.id.msg_process)?.text = "--"
        findViewById<AppCompatButton>(R.id.cancel_action)?.setOnClickListener {
            dismiss()
            mCountDownTimer?.cancel()
            // Clearing the field after cancel lets a later startScanZigbee call pass its guard and
            // start a new timer.
            mCountDownTimer = null
            listener?.onCancelPress()
        }
    }

    fun startScanZigbee(time: Int) {

        // A second call while a timer exists is ignored. The field is not cleared when the timer
        // finishes on its own, so later calls also do nothing.
        if (mCountDownTimer != null) return

        // The time is given in seconds and multiplied as an Int before widening. For example, 30
        // becomes 30000 ms, ticking every 1000 ms.
        mCountDownTimer = object : CountDownTimer((time * 1000).toLong(), TIME_PERIOD.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down. For example, 29400 ms left gives 29, shown as
                // "29s".
                val count = millisUntilFinished / TIME_PERIOD
                findViewById<TextView>(R.id.msg_process)?.text = "${count}s"
            }

            override fun onFinish() {
                listener?.onFinishScan()
                try {
                    // The dialog is closed only if it is still showing and the activity is not
                    // finishing. Otherwise the listener has already been told and nothing else
                    // happens.
                    if (isShowing && !activity.isFinishing) {
                        activity.runOnUiThread {
                            dismiss()
                        }
                    }
                } catch (exP: Exception) {
                    LogUtils.e("Dismiss Error")
                }
            }
        }

        mCountDownTimer?.start()
    }

    companion object {
        /**
         * The tick interval in milliseconds, also used as the divisor that turns remaining
         * milliseconds into whole seconds.
         */
        private const val TIME_PERIOD = 1000
    }
}
