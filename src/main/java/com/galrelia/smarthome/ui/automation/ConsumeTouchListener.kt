package com.galrelia.smarthome.ui.automation

import android.view.MotionEvent
import android.view.View

// Consumes every touch event so the view does not react to it.
internal object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true claims every event, including ACTION_DOWN, so no click handling starts.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
