package com.galrelia.smarthome.ui.barcodescanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.google.mlkit.vision.barcode.Barcode

/** Graphic instance for rendering barcode position, size, and ID within an associated graphic overlay view.  */
class BarcodeGraphic internal constructor(
    overlay: GraphicOverlay?, barcode: Barcode?
) : GraphicOverlay.Graphic(overlay) {
    private val rectPaint: Paint
    private val barcodePaint: Paint
    private val labelPaint: Paint
    private val barcode: Barcode?

    /** Draws the barcode block annotations for position, size, and raw value on the supplied canvas.  */
    override fun draw(canvas: Canvas) {
        // The constructor accepts null, but drawing requires a barcode.
        if (barcode == null) {
            throw IllegalStateException("Attempting to draw a null barcode.")
        }

        // Draws the bounding box around the BarcodeBlock.
        val rect = RectF(barcode.boundingBox)
        // If the image is flipped, the left will be translated to right, and the right to left.
        val x0 = translateX(rect.left)
        val x1 = translateX(rect.right)
        // min and max keep left <= right whatever translateX does; top and bottom are not
        // reordered.
        rect.left = Math.min(x0, x1)
        rect.right = Math.max(x0, x1)
        rect.top = translateY(rect.top)
        rect.bottom = translateY(rect.bottom)
        canvas.drawRect(rect, rectPaint)

        // Renders the barcode's raw value above the top of the box.
        val width = barcodePaint.measureText(barcode.rawValue)
        // Label background spans from STROKE_WIDTH left of the box to 8 past the text, and 62 (54
        // + 8) above the top.
        canvas.drawRect(
            rect.left - STROKE_WIDTH,
            rect.top - TEXT_SIZE - 8,
            rect.left + width + 8,
            rect.top, labelPaint
        )
        // The baseline sits 4 above the box top; a null rawValue throws here.
        canvas.drawText(barcode.rawValue!!, rect.left, rect.top - STROKE_WIDTH, barcodePaint)
    }

    companion object {
        private const val TEXT_COLOR = Color.BLACK
        private const val MARKER_COLOR = Color.WHITE
        private const val TEXT_SIZE = 54.0f
        private const val STROKE_WIDTH = 4.0f
    }

    init {
        rectPaint = Paint()
        rectPaint.color = MARKER_COLOR
        rectPaint.style = Paint.Style.STROKE
        rectPaint.strokeWidth = STROKE_WIDTH

        barcodePaint = Paint()
        barcodePaint.color = TEXT_COLOR
        barcodePaint.textSize = TEXT_SIZE

        labelPaint = Paint()
        labelPaint.color = MARKER_COLOR
        labelPaint.style = Paint.Style.FILL

        this.barcode = barcode
    }
}
