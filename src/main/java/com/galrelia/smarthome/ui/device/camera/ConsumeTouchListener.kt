/*
 * Touch listener that reports every touch as handled, so the view it is attached to consumes all
 * touches.
 */
package com.galrelia.smarthome.ui.device.camera

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
