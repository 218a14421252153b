/*
 * Turns touches on the given view into four-way swipe callbacks. The constructor installs the
 * listener on the view, and each event goes to a GestureDetector. Its onFling picks the dominant
 * axis and checks distance and speed before calling onSwipeListener, which subclasses supply as an
 * abstract property.
 */
package com.galrelia.smarthome.utils.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Attaches itself to [view] and reports flings in the four directions to [onSwipeListener].
 */
abstract class OnSwipeTouchListener(context: Context?, view: View) : View.OnTouchListener {

    interface OnSwipeListener {
        fun swipeRight()
        fun swipeLeft()
        fun swipeBottom()
        fun swipeTop()
    }

    abstract val onSwipeListener: OnSwipeListener

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down makes the detector keep following the gesture; without it, no
        // fling is reported.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            if (abs(diffX) > abs(diffY)) {
                // Both the distance (100 px) and the speed (100 px/s) must be reached, so a 150 px
                // drag at 80 px/s is ignored.
                if (abs(diffX) < SWIPE_THRESHOLD || abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) return false
                if (diffX > 0) onSwipeListener.swipeRight() else onSwipeListener.swipeLeft()
            } else {
                if (abs(diffY) < SWIPE_THRESHOLD || abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) return false
                if (diffY > 0) onSwipeListener.swipeBottom() else onSwipeListener.swipeTop()
            }
            return true
        }
    })

    init {
        view.setOnTouchListener(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    private companion object {
        const val SWIPE_THRESHOLD = 100
        const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
