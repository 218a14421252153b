/*
 * Tells a single tap from a double tap on the camera stream view by holding back each first tap
 * for the double-tap window, so a second tap inside it cancels the held single-tap action and
 * opens full screen instead. lastClickTime and pendingSingleClick carry state from one tap to the
 * next. The fragment is held weakly, and both actions reach into its view, its play state and its
 * play/pause timer job.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DoubleClickListener(frag: NewCameraFragment) : View.OnClickListener {
    private var lastClickTime: Long = 0
    private var pendingSingleClick: Runnable? = null
    /**
     * If the fragment has been collected, get() returns null and both tap actions silently do
     * nothing.
     */
    var weakRef: WeakReference<NewCameraFragment>? = WeakReference(frag)

    override fun onClick(v: View) {
        val clickTime = System.currentTimeMillis()
        // Example: a first tap at 1000 ms leaves a 1000 ms gap from 0, so the single tap is
        // scheduled. A second tap at 1200 ms gives a 200 ms gap, below 300, so it counts as a
        // double tap.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            // This cancels only the pending single-click runnable, leaving other callbacks and
            // messages queued on this view's handler in place.
            pendingSingleClick?.let { v.handler.removeCallbacks(it) }
            pendingSingleClick = null
            onDoubleClick(v)
            // Resetting to 0 makes a third quick tap start a new pair instead of counting as
            // another double tap.
            lastClickTime = 0
        } else {
            val singleClick = Runnable { onSingleClick(v) }
            pendingSingleClick = singleClick
            v.handler.postDelayed(singleClick,
                DOUBLE_CLICK_TIME_DELTA
            );
            lastClickTime = clickTime
        }
    }

    fun onSingleClick(v: View) {
        weakRef?.get()?.apply {
            try {
                activity?.runOnUiThread() {
                    // Stopping any earlier hide timer means a timer from a previous tap cannot
                    // hide an indicator that was just shown again.
                    jobAnimationPlayPause?.cancel()
                    jobAnimationPlayPause = null
                    // A visible indicator is hidden only while isPlayLive is true. Otherwise the
                    // pause icon is shown and a new hide timer starts.
                    if (view!!.findViewById<ConstraintLayout>(
                            R.id.playPauseStatusView
                        )?.visibility == View.VISIBLE
                    ) {
                        if (isPlayLive) {
                            view!!.findViewById<ConstraintLayout>(R.id.playPauseStatusView)?.visibility =View.INVISIBLE
                            view!!.findViewById<AppCompatImageView>(R.id.playPauseStatusImg)?.visibility =View.INVISIBLE
                        }
                    } else {
                        try {
                            view!!.findViewById<ConstraintLayout>(R.id.playPauseStatusView)?.visibility =View.VISIBLE
                            view!!.findViewById<AppCompatImageView>(R.id.playPauseStatusImg)?.visibility =View.VISIBLE
                            view!!.findViewById<AppCompatImageView>(R.id.playPauseStatusImg)?.setImageDrawable(
                                requireContext().getDrawable(R.drawable.ic_pause)
                            )
                            // Hide the play/pause indicator again after five seconds
                            jobAnimationPlayPause = launch(Dispatchers.IO) {
                                delay(5000)
                                // The wait runs on IO, but the view changes must be made on the
                                // main thread.
                                withContext(Dispatchers.Main) {
                                    view!!.findViewById<ConstraintLayout>(R.id.playPauseStatusView)?.visibility =View.INVISIBLE
                                    view!!.findViewById<AppCompatImageView>(R.id.playPauseStatusImg)?.visibility =View.INVISIBLE
                                }
                            }
                        }catch (e: IllegalStateException){
                            e.printStackTrace();
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace();
            }

        }

    }

    fun onDoubleClick(v: View) {
        LogUtils.s("onDoubleClick")
        weakRef?.get()?.apply {
            openFullScreen()
        }
    }

    companion object {
        /**
         * This is both the detection window and the delay on every single-tap action.
         */
        private const val DOUBLE_CLICK_TIME_DELTA: Long = 300//milliseconds
    }
}
