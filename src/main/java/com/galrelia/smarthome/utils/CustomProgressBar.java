/*
 * A SeekBar that draws itself rotated 150 degrees about its center. Only drawing is changed;
 * measuring and other behaviour come from AppCompatSeekBar.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class CustomProgressBar extends AppCompatSeekBar {
    private static final float START_DEGREE = 150;

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBar(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        int mx = getMeasuredWidth();
        int my = getMeasuredHeight();
        canvas.save();
        // save and restore keep the rotation from affecting later drawing on the same canvas. The
        // pivot uses integer halves, so a view 101 wide pivots at x 50.
        canvas.rotate(START_DEGREE, mx/2, my/2);
        super.draw(canvas);
        canvas.restore();
    }

}
