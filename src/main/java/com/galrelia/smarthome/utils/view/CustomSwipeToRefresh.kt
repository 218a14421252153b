/*
 * A SwipeRefreshLayout that stops intercepting a gesture once it has moved sideways past the touch
 * slop, which leaves the gesture to the children.
 */
package com.galrelia.smarthome.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * A pull-to-refresh layout that leaves sideways drags to its children (pagers, sliders).
 */
class CustomSwipeToRefresh @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var declined = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                declined = false
            }
            MotionEvent.ACTION_MOVE -> {
                // declined stays set until the next ACTION_DOWN. Once a gesture has gone sideways,
                // later vertical movement in that gesture cannot start a refresh.
                if (declined || abs(event.x - startX) > touchSlop) {
                    declined = true
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
