package com.galrelia.smarthome.ui.device.camera.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A surface over the camera picture on which the user draws the crossing line with a finger: the
 * line runs from where the touch goes down to where it is lifted. listPosition gives it as
 * x1, y1, x2, y2 in view pixels; all four are "0" while nothing is drawn.
 */
class CustomCanvasForDraw @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val points = IntArray(4)
    private var debugMode = false
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = 6f
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.YELLOW
        textSize = 32f
    }

    val listPosition: List<String>
        get() = points.map { it.toString() }

    fun setDebugMode(debug: Boolean) {
        debugMode = debug
        invalidate()
    }

    fun resetView() {
        points.fill(0)
        invalidate()
    }

    /** Shows a line given as x1, y1, x2, y2; anything but four numbers is ignored. */
    fun drawALine(position: List<String>?) {
        val values = position?.mapNotNull { it.toIntOrNull() }
        if (values == null || values.size != 4) return
        values.forEachIndexed { index, value -> points[index] = value }
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt().coerceIn(0, width)
        val y = event.y.toInt().coerceIn(0, height)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                points[0] = x; points[1] = y; points[2] = x; points[3] = y
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                points[2] = x; points[3] = y
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.all { it == 0 }) return
        canvas.drawLine(points[0].toFloat(), points[1].toFloat(), points[2].toFloat(), points[3].toFloat(), linePaint)
        if (debugMode) {
            canvas.drawText(listPosition.toString(), 10f, textPaint.textSize + 10f, textPaint)
        }
    }
}
