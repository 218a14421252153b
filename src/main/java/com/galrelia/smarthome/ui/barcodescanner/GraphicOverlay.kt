package com.galrelia.smarthome.ui.barcodescanner

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view drawn over the camera preview: it holds graphics whose coordinates are in the camera
 * image and scales them to the view.
 */
class GraphicOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val graphics = ArrayList<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0

    /** One shape drawn on the overlay, positioned with translateX and translateY. */
    abstract class Graphic(private val overlay: GraphicOverlay?) {
        abstract fun draw(canvas: Canvas)

        fun translateX(x: Float): Float = x * (overlay?.scaleX() ?: 1f)

        fun translateY(y: Float): Float = y * (overlay?.scaleY() ?: 1f)
    }

    fun setImageSourceInfo(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
        postInvalidate()
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
        postInvalidate()
    }

    private fun scaleX(): Float = if (imageWidth > 0) width.toFloat() / imageWidth else 1f

    private fun scaleY(): Float = if (imageHeight > 0) height.toFloat() / imageHeight else 1f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
