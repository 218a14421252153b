/*
 * Handles the playback time ruler by turning each settled ruler value into an hour and minute,
 * then asking the fragment to seek there after a one-second pause. It reads and writes shared
 * state on CameraPlaybackFragment. isScrollAutoOfPlayback lets one change be skipped,
 * progressDialog blocks new requests while it is showing, and mHandlerPlayback holds the pending
 * delayed PlaybackTimeChangeRunnable so a newer value can cancel it.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Handler
import com.galrelia.smarthome.ui.device.camera.playback.RulerValuePickerListener
import com.galrelia.smarthome.ui.device.camera.playback.RulerView
import com.galrelia.smarthome.utils.LogUtils

class PlaybackRulerListener(private val cameraPlaybackFragment: CameraPlaybackFragment) :
    RulerValuePickerListener {
    override fun onValueChange(selectedValue: Int, hasPlayback: Boolean) {
        if (hasPlayback) {
            // The value counts ruler units, so integer division gives whole hours and the
            // remainder gives units within that hour, which are used as the minute.
            val hour = selectedValue / RulerView.NUMBER_UNIT_IN_A_HOUR
            val minute = selectedValue % RulerView.NUMBER_UNIT_IN_A_HOUR
            LogUtils.d(
                cameraPlaybackFragment.getName(), "onValueChange of " + "playback " +
                        selectedValue + " with hour:" + hour + ", minute:" + minute
                            + ", "
                        + (cameraPlaybackFragment.progressDialog != null && !cameraPlaybackFragment.progressDialog!!.isShowing)
            )
            // The flag swallows exactly one change after a scroll made by code, then clears so the
            // next user drag is handled.
            if (cameraPlaybackFragment.isScrollAutoOfPlayback) {
                cameraPlaybackFragment.isScrollAutoOfPlayback = false
                return
            }
            // While the progress dialog is showing, the change is dropped rather than queued.
            if (cameraPlaybackFragment.progressDialog == null || !cameraPlaybackFragment.progressDialog!!.isShowing) {
                // Restart the one-second delay so only the last selected position is handled
                if (cameraPlaybackFragment.mHandlerPlayback != null) {
                    cameraPlaybackFragment.mHandlerPlayback?.removeCallbacksAndMessages(null)
                    cameraPlaybackFragment.mHandlerPlayback = null
                }
                // The no-argument Handler binds to the calling thread's Looper, so the runnable
                // later runs on that thread.
                cameraPlaybackFragment.mHandlerPlayback = Handler()
                cameraPlaybackFragment.mHandlerPlayback?.postDelayed(
                    PlaybackTimeChangeRunnable(
                        cameraPlaybackFragment,
                        hour,
                        minute
                    ), 1000
                )
            }
        }
    }

    /**
     * Intermediate values while dragging are only logged and never start playback.
     */
    override fun onIntermediateValueChange(selectedValue: Int) {
        val hour = selectedValue / RulerView.NUMBER_UNIT_IN_A_HOUR
        val minute = selectedValue % RulerView.NUMBER_UNIT_IN_A_HOUR
        LogUtils.d(
            cameraPlaybackFragment.getName(), "onIntermediateValueChange of " + "playback " +
                    selectedValue + " with hour:" + hour + ", minute:" + minute
        )
    }
}
