/*
 * Tells single taps from double taps on one view. A first tap schedules the single-click action
 * 300 ms later, and a second tap inside that window cancels it and opens full screen on the
 * playback fragment, which is held weakly.
 */
package com.galrelia.smarthome.ui.device.camera

import android.view.View

import java.lang.ref.WeakReference

import timber.log.Timber

class DoubleClickListener(frag: FragmentPlaybackCamera) : View.OnClickListener {
    private var lastClickTime: Long = 0
    private var pendingSingleClick: Runnable? = null
    /**
     * Held weakly so a pending tap does not keep a destroyed fragment alive; the callbacks do
     * nothing once it is gone.
     */
    var weakRef: WeakReference<FragmentPlaybackCamera>? = WeakReference(frag)

    override fun onClick(v: View) {
        val clickTime: Long = System.currentTimeMillis()
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            pendingSingleClick?.let { v.handler.removeCallbacks(it) }
            pendingSingleClick = null
            onDoubleClick(v)
            // Resetting to 0 makes a third quick tap start a new pair instead of counting as
            // another double tap.
            lastClickTime = 0
        } else {
            val singleClick = Runnable {
                onSingleClick(v)
            }
            pendingSingleClick = singleClick
            v.handler.postDelayed(singleClick, DOUBLE_CLICK_TIME_DELTA)
            lastClickTime = clickTime
        }
    }

    fun onDoubleClick(v: View) {
        Timber.d("CAMDBG onDoubleClick")
        weakRef?.get()?.openFullScreen()
    }

    fun onSingleClick(v: View) {
        Timber.d("CAMDBG onSingleClick")
        weakRef?.get()?.activity?.runOnUiThread {
        }
    }

    companion object {
        private const val DOUBLE_CLICK_TIME_DELTA: Long = 300//milliseconds
    }
}
