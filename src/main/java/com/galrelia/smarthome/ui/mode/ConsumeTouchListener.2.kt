package com.galrelia.smarthome.ui.mode

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return true
    }
}
