/*
 * A touch listener that returns true for every event, so the view consumes all touches.
 */
package com.galrelia.smarthome.ui.mode

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
