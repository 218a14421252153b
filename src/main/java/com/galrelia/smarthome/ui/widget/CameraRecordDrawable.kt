/*
 * Draws a recording indicator made of a red filled dot inside a white ring, centered in the
 * largest square that fits the bounds. When animation is on, both shapes blink with a one-second
 * period. Each draw requests the next draw, which keeps the blink running. setAlpha and
 * setTintList store their values and invalidate.
 */
package com.galrelia.smarthome.ui.widget

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.max
import kotlin.math.min

class CameraRecordDrawable : Drawable() {

    companion object {
        /**
         * One full blink cycle in milliseconds, with the shapes visible during the second half.
         */
        private const val DURATION = 1000L
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.FILL
        this.color = Color.RED
    }

    /**
     * Drawing with this fully transparent paint leaves the pixels unchanged, which is how the
     * hidden phase of the blink erases both shapes.
     */
    private val hidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.FILL
        this.color = Color.TRANSPARENT
    }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
        this.strokeCap = Paint.Cap.ROUND
        this.isAntiAlias = true
        // The stroke is centered on the circle's path, so the ring's outer edge lies 2.5 units
        // inside the radius it is given.
        this.strokeWidth = 5f
        this.color = Color.WHITE
    }
    private var mAnimation=false
    private var alpha = 1f
    private var tint: ColorStateList? = null

    fun setAnimation(animation:Boolean){
        mAnimation=animation
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        canvas.run {
            save()

            // The canvas is shifted to center the square on the longer axis. For bounds of 200x100
            // it moves 50 px right and shortSize becomes 100.
            val shortSize = if (bounds.width() > bounds.height()) {
                canvas.translate((bounds.width() - bounds.height()) / 2f, 0f)
                bounds.height()
            } else {
                canvas.translate(0f, (bounds.height() - bounds.width()) / 2f)
                bounds.width()
            }.toFloat()

            // Adds a further shortSize/16 offset on both axes, for example 6.25 px when shortSize
            // is 100, and scales by 7/8, so the drawing keeps that margin on every side.
            canvas.translate(shortSize / 8f / 2f, shortSize / 8f / 2f)
            canvas.scale(7f / 8f, 7f / 8f)

            // While blinking, the hidden half of the cycle hides both the dot and the border
            val (paintDot, paintBorder) = if(mAnimation){
                // The fraction is the position within the current cycle. For an elapsed time of
                // 12345 ms it is 345/1000 = 0.345, which selects the hidden paints.
                val fraction = (SystemClock.elapsedRealtime() % DURATION).toFloat() / DURATION.toFloat()
                if (fraction.limit(0f, 1f) >= 0.5) {
                    dotPaint to borderPaint
                } else {
                    hidePaint to hidePaint
                }
            }else{
                dotPaint to borderPaint
            }


            // With shortSize 100, the dot's radius is about 16.7 and the ring's radius is 45, both
            // measured before the 7/8 scale is applied.
            drawCircle(
                shortSize / 2f,
                shortSize / 2f,
                shortSize / 6f,
                paintDot
            )
            drawCircle(
                shortSize / 2f,
                shortSize / 2f,
                (shortSize / 2f) - 5,
                paintBorder
            )

            // Each animated frame invalidates itself, so redraws continue until
            // setAnimation(false) is called.
            if (mAnimation) {
                invalidateSelf()
            }

            // This undoes the translations and the scale, so they do not accumulate across draws.
            restore()
        }
    }

    override fun setAlpha(alpha: Int) {
        // This maps 0..255 onto 0..1, so for example 128 becomes about 0.502.
        this.alpha = (alpha / 255f).limit(0f, 1f)
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun setTintList(tint: ColorStateList?) {
        super.setTintList(tint)
        this.tint = tint
        invalidateSelf()
    }

}


/*
* 设置最小 最大limit
*/
fun Float.limit(min: Float, max: Float): Float {
    // Clamps the value into the given range. For example, 1.5f.limit(0f, 1f) gives max(min(1.5,
    // 1), 0) = 1. If min is greater than max, the result is min.
    return max(min(this, max), min)
}
