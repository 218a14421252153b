/*
 * Returns true from every touch event, so the attached view's own touch handling never runs.
 */
package com.galrelia.smarthome.ui.setting.home

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

internal object TouchConsumeListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean = true
}
