/*
 * Fills its bounds with a horizontal pill in a settable color: a circle of half the view's height
 * at each end, joined by a rectangle. Width and height are cached from measure and layout for
 * drawing, and setColor stores the color and redraws.
 */
package com.galrelia.smarthome.utils.view.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galrelia.smarthome.utils.LogUtils;

public class LineColorView extends View {
    private int width, height;
    private int color;

    private Paint paint;

    public LineColorView(Context context) {
        super(context);
        initView();
    }

    public LineColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LineColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        LogUtils.e("onDraw " + width + " --- " + height);

        paint.setColor(color);
        // For a 200 x 40 view the radius is 20, the circles sit at (20,20) and (180,20), and the
        // rectangle spans x 20 to 180.
        int radius = getHeight() / 2;
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.drawCircle(width - radius, radius, radius, paint);
        canvas.drawRect(radius, 0, width - radius, height, paint);
    }

    private void initView() {
        paint = new Paint();

    }

    public void setColor(int color) {
        // Takes an ARGB int; until set the field is 0, which draws fully transparent.
        this.color = color;
        invalidate();
    }
}
