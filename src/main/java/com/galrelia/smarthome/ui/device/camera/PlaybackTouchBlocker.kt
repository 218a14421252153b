/*
 * Returning true consumes every touch on the view it is set on, so that view's own touch handling
 * never runs.
 */
package com.galrelia.smarthome.ui.device.camera

import android.view.MotionEvent
import android.view.View

object PlaybackTouchBlocker : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return true
    }
}
