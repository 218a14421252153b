/*
 * A seek bar that writes the current progress as a percentage label above the track, following the
 * thumb's horizontal position. In inverse mode the label shows the distance from 100 instead of
 * the raw progress.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.galrelia.smarthome.R;

public class SeekbarCustom extends androidx.appcompat.widget.AppCompatSeekBar {
    private Paint paint;
    /**
     * Set from outside. It takes effect on the next draw, since nothing here calls invalidate.
     */
    private boolean isInserveMode = false;

    public SeekbarCustom(Context context) {
        super(context);
        paint = new Paint();
    }

    public SeekbarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public SeekbarCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
    }

    public void setInserveMode(boolean inserveMode) {
        isInserveMode = inserveMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps progress to an x offset. For example, progress 50 of max 100 on a 400 px width
        // gives x 200. The text starts at that x, moved left if it would pass the right edge.
        int pos =
                (int) (((double) getProgress() / (double) getMax()) * (double) getWidth());
        // Integer division happens before the float conversion, so a height of 100 gives a
        // baseline at 12, not 12.5.
        float height = (getHeight()) / 8;
        paint.setColor(getResources().getColor(R.color.bg_active));
        paint.setTextSize(30f);
        String text;
        if (isInserveMode) {
            // For example, progress 30 shows 70 and progress 100 shows 0; the abs keeps values
            // above 100 positive.
            text = Math.abs((getProgress() - 100)) + getResources().getString(R.string.percent);
        } else {
            text = (getProgress()) + getResources().getString(R.string.percent);
        }
        canvas.drawText(text, Math.min(pos, getWidth() - paint.measureText(text)), height, paint);
    }
}
