// Stand-in for TickSeekBar (com.warkiz.tickseekbar), which no registry serves: only what the app calls.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar whose thumb stops on ticks one step apart, each with a text under it. The layouts give
 * no minimum, so the range ends at max and holds tickCount ticks (min = max - (tickCount - 1)).
 */
public class TickSeekBar extends View {
    private float max = 100f;
    private int tickCount;
    private String[] tickTexts;
    private float progress;
    private OnSeekChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TickSeekBar(Context context) {
        this(context, null);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12f * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public float getMax() { return max; }

    public void setMax(float max) {
        this.max = max;
        setProgress(progress);
    }

    public float getMin() { return tickCount > 1 ? Math.max(0f, max - (tickCount - 1)) : 0f; }

    public int getTickCount() { return tickCount; }

    public void setTickCount(int count) {
        tickCount = count;
        setProgress(progress);
    }

    public void customTickTexts(String[] texts) {
        tickTexts = texts;
        invalidate();
    }

    public int getProgress() { return Math.round(progress); }

    public float getProgressFloat() { return progress; }

    /**
     * No listener hears of this change here, unlike the library, whose setProgress also calls
     * onSeeking with fromUser false.
     */
    public void setProgress(float value) {
        float v = Math.max(getMin(), Math.min(max, value));
        progress = tickCount > 1 ? Math.round(v) : v;
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) { this.listener = listener; }

    private float pad() { return paint.getTextSize() * 1.5f; }

    private float xOf(float value) {
        float span = Math.max(1e-6f, max - getMin());
        return pad() + (value - getMin()) / span * (getWidth() - 2 * pad());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize((int) (pad() * 3), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = pad();
        paint.setStrokeWidth(paint.getTextSize() / 4f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(getMin()), y, xOf(max), y, paint);
        paint.setColor(isEnabled() ? Color.rgb(0, 150, 136) : Color.GRAY);
        canvas.drawLine(xOf(getMin()), y, xOf(progress), y, paint);
        for (int i = 0; i < tickCount; i++) {
            float x = xOf(getMin() + i);
            canvas.drawCircle(x, y, paint.getTextSize() / 4f, paint);
            if (tickTexts != null && i < tickTexts.length) canvas.drawText(tickTexts[i], x, y + pad() * 1.5f, paint);
        }
        canvas.drawCircle(xOf(progress), y, paint.getTextSize() / 1.5f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float span = Math.max(1e-6f, getWidth() - 2 * pad());
        float value = getMin() + (event.getX() - pad()) / span * (max - getMin());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                setProgress(value);
                if (listener != null) {
                    SeekParams p = new SeekParams(this);
                    p.progress = getProgress();
                    p.progressFloat = progress;
                    p.fromUser = true;
                    p.thumbPosition = Math.round(progress - getMin());
                    p.tickText = tickTexts != null && p.thumbPosition >= 0 && p.thumbPosition < tickTexts.length ? tickTexts[p.thumbPosition] : null;
                    listener.onSeeking(p);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null) listener.onStopTrackingTouch(this);
                performClick();
                return true;
            default:
                return true;
        }
    }
}
