/*
 * Turns orientation changes into a debounced message on the fragment's handler. Each change
 * cancels any queued message 1 and queues a new one 250 ms later, so a burst of changes delivers a
 * single message once the device settles.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.content.Context
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.galrelia.smarthome.ui.device.camera.SimpleOrientationEventListener

internal class CameraOrientationListener(
    private val activity: FragmentActivity,
    context: Context,
    private val fragment: NewCameraFragment
) : SimpleOrientationEventListener(context) {
        override fun onChanged(lastOrientation: Int, currentOrientation: Int) {
        //handle orientation change issue
        Log.i("NewCameraFragment", "onChanged #1312:orientation $currentOrientation")

        // Removing first is what makes the debounce work, because without it every change in a
        // quick rotation would queue its own message 1.
        fragment.handler.removeMessages(1);
        //delay 250ms before handle orientation change
        fragment.handler.sendEmptyMessageDelayed(1, 250);
    }
}
