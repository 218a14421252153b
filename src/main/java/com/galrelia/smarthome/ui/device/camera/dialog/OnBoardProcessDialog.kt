/*
 * Shows a non-cancellable progress dialog that counts down while a camera is onboarded. It reports
 * each remaining second to onCounting and calls onResult(false) if the countdown runs out. The
 * duration is kept in timeCountDown, which onViewCreated reads to size the progress bar and start
 * the CountDownTimer, so setUpCountDown must be called before the view is created to change it.
 * onDetach cancels the timer.
 */
package com.galrelia.smarthome.ui.device.camera.dialog

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils

class OnBoardProcessDialog(val onResult: (isSuccess: Boolean) -> Unit, val onCounting: (second: Int) -> Unit) :
    DialogFragment() {
    // Used by the fragment manager when it recreates the dialog: the original callbacks are not
    // available then.
    constructor() : this({}, {})

    companion object {
        private const val TAG = "OnBoardProcessDialog"
    }

    /**
     * Only initCountdown sets this; it is cleared on detach and by setUpCountDown.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Milliseconds; the default of 90 000 gives a progress bar whose max is 90 and which starts
     * full.
     */
    private var timeCountDown = 90 * 1000L
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_onboad_process, container, false)
        // Returning true consumes every touch on the root view.
        view.setOnTouchListener { v, event ->
            return@setOnTouchListener true
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
        // Converts milliseconds to whole seconds, so 90 000 becomes 90 for both progress and max;
        // the bar starts full and drains with each tick.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_onboarding)
            ?.progress = timeCountDown.toInt() / 1000
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_onboarding)
            ?.max = timeCountDown.toInt() / 1000
        LogUtils.e("Config_camera ${timeCountDown.toInt()}")
        initCountdown(timeCountDown)
    }

    fun dismissOnBoardProcessDialog() {
        if (dialog?.isShowing == true) {
            dismiss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun setUpCountDown(time: Long) {
        // This only stops a running timer and starts no new one; the new time takes effect at the
        // next onViewCreated.
        countDownTimer?.cancel()
        countDownTimer = null
        timeCountDown = time
    }

    private fun initCountdown(time: Long = 90 * 1000L) {
        countDownTimer =
            object : CountDownTimer(time, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division truncates, so 45 500 ms left shows as 45.
                    val second = (millisUntilFinished / 1000).toInt()
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_onboarding)
                        ?.progress = second
                    onCounting.invoke(second)
                }

                override fun onFinish() {
                    // A timeout is the only outcome this dialog reports itself, and it is always
                    // reported as a failure.
                    onResult.invoke(false)
                }


            }.apply {
                start()
            }
    }


}
