package com.galrelia.smarthome.base

import android.view.MotionEvent
import android.view.View

/**
 * Returns false for every touch, leaving the event to the view's own handling.
 */
object QuickActionAutomationSecondTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        return false
    }
}
