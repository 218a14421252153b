package com.galrelia.smarthome.ui.setting.led

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true consumes each touch, so the view's own clicks never fire.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Trả về true để chặn mọi sự kiện chạm
        return true
    }
}
