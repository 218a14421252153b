/*
 * Draws a filled yellow circle of radius 10 pixels at each point of the last array passed to
 * setPoints, on top of whatever the view itself draws.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {
    PointF[] points;
    private Paint paint;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(PointF[] points) {
        this.points = points;
        // invalidate schedules a redraw so the new points appear; passing null clears them on the
        // next pass.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The circles are drawn after the default drawing so that they sit above the background
        // and content.
        super.draw(canvas);
        if (points != null) {
            for (PointF point : points) {
                canvas.drawCircle(point.x, point.y, 10, paint);
            }
        }
    }
}
