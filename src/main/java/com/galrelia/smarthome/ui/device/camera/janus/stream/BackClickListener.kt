/*
 * Handles the camera screen's back button, ignoring clicks that come within 500 ms of the last
 * accepted one. While the fragment is recording it only asks whether to stop recording. Otherwise,
 * on the UI thread, it calls logOut and then disconnectWebRtc. It then leaves the screen, by
 * moving to the dashboard when hosted in NotificationActivity or by popping the fragment back
 * stack.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.os.SystemClock
import android.util.Log
import android.view.View

import com.galrelia.smarthome.ui.notification.NotificationActivity

internal class BackClickListener(private val fragment: NewCameraFragment) : View.OnClickListener {

    override fun onClick(view: View) {

        val currentClickTime = SystemClock.elapsedRealtime()
        // mLastClickTime lives on the fragment, so the 500 ms window is shared with anything else
        // there that reads or writes it.
        val elapsedTime = currentClickTime - fragment.mLastClickTime
        // prevent from multi click back button at same time
        if (elapsedTime > 500) {
            // The time is reset only for an accepted click, so with an accepted click at 1000 ms a
            // click at 1300 ms is dropped and a click at 1600 ms goes through.
            fragment.mLastClickTime = SystemClock.elapsedRealtime()
            if (fragment.isRecording) {
                Log.i(
                    fragment.TAG,
                    "back button clicked, reocording, ask to stop record video"
                )
                // Recording takes priority: the screen is not left here, and leaving depends on
                // whatever the stop-record dialog does.
                fragment.showStopRecordVideoDialog()

            } else {
                //prevent call back when activity is dead
                fragment.activity?.runOnUiThread {


                    //leaving
                    fragment.logOut()
                    // Both session teardown calls run before navigation, while the fragment is
                    // still attached.
                    fragment.disconnectWebRtc()
                    // The activity is read again inside the runnable, and if it has become null
                    // nothing navigates.
                    fragment.activity?.let { activity ->
                        if (activity is NotificationActivity) {
                            activity.moveToDashboard()
                        } else {
                            // This pops synchronously, so the fragment is removed before onClick
                            // returns.
                            fragment.parentFragmentManager.popBackStackImmediate()
                        }
                    }

                }

            }
        }
    }

}
