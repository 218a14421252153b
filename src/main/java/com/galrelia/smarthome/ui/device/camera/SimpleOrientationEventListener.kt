/*
 * Sorts raw sensor degrees into one of four ActivityInfo screen orientations. It calls onChanged
 * with the old and new values only when that result changes.
 */
package com.galrelia.smarthome.ui.device.camera

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

abstract class SimpleOrientationEventListener : OrientationEventListener {

    /**
     * Starts at 0, which equals SCREEN_ORIENTATION_LANDSCAPE. A first portrait reading therefore
     * calls onChanged, while a first landscape reading does not.
     */
    var lastOrientation = 0
        private set


    /**
     * Only the application context is kept; a null context stays null.
     */
    constructor(context: Context?) : super(context?.applicationContext)

    constructor(context: Context?, rate: Int) : super(context?.applicationContext, rate)

    override fun onOrientationChanged(orientation: Int) {
        // Negative values mean ORIENTATION_UNKNOWN, reported for example when the device lies
        // flat.
        if (orientation < 0) return
        var newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (orientation > 315 || orientation <= 45) {
            // stays portrait
        } else if (orientation in 136..225) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        } else if (orientation in 226..315) {
            // For example, 270 degrees falls in 226..315 and maps to LANDSCAPE.
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (orientation in 46..135) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
        if (newOrientation != lastOrientation) {
            onChanged(lastOrientation, newOrientation)
            lastOrientation = newOrientation
        }
    }


    abstract fun onChanged(lastOrientation: Int, orientation: Int)
}
