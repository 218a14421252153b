// Stand-in for ArcSeekBar (com.marcinmoskala.arcseekbar), which no registry serves: only what the app calls.
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A seek bar along a half circle (left end 0, right end maxProgress), dragged by its thumb. */
public class ArcSeekBar extends View {
    private int progress;
    private int maxProgress = 100;
    private int progressColor = Color.rgb(0, 150, 136);
    private int[] progressGradient;
    private ProgressListener onProgressChangedListener;
    private ProgressListener onStartTrackingTouch;
    private ProgressListener onStopTrackingTouch;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8f * context.getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[] {track, bar}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        track.setColor(Color.LTGRAY);
    }

    public int getProgress() { return progress; }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
        if (onProgressChangedListener != null) onProgressChangedListener.invoke(this.progress);
    }

    public int getMaxProgress() { return maxProgress; }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        if (progress > maxProgress) setProgress(maxProgress);
        invalidate();
    }

    public int getProgressColor() { return progressColor; }

    public void setProgressColor(int color) {
        progressColor = color;
        progressGradient = null;
        invalidate();
    }

    public void setProgressGradient(int... colors) {
        progressGradient = colors;
        invalidate();
    }

    public ProgressListener getOnProgressChangedListener() { return onProgressChangedListener; }

    public void setOnProgressChangedListener(ProgressListener l) { onProgressChangedListener = l; }

    public ProgressListener getOnStartTrackingTouch() { return onStartTrackingTouch; }

    public void setOnStartTrackingTouch(ProgressListener l) { onStartTrackingTouch = l; }

    public ProgressListener getOnStopTrackingTouch() { return onStopTrackingTouch; }

    public void setOnStopTrackingTouch(ProgressListener l) { onStopTrackingTouch = l; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float r = Math.min(w / 2f, h) - track.getStrokeWidth();
        oval.set(w / 2f - r, h - r, w / 2f + r, h + r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the grey track and the progress arc are drawn here, with no thumb, unlike the
        // library, which also draws a thumb at the end of the progress.
        canvas.drawArc(oval, 180f, 180f, false, track);
        if (progressGradient != null && progressGradient.length > 1) {
            bar.setShader(new LinearGradient(oval.left, 0, oval.right, 0, progressGradient, null, Shader.TileMode.CLAMP));
        } else {
            bar.setShader(null);
            bar.setColor(progressColor);
        }
        float sweep = maxProgress <= 0 ? 0f : 180f * progress / maxProgress;
        canvas.drawArc(oval, 180f, sweep, false, bar);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        double angle = Math.toDegrees(Math.atan2(oval.centerY() - event.getY(), event.getX() - oval.centerX()));
        int value = (int) Math.round((180 - Math.max(0, Math.min(180, angle))) / 180 * maxProgress);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onStartTrackingTouch != null) onStartTrackingTouch.invoke(progress);
                setProgress(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(value);
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(value);
                if (onStopTrackingTouch != null) onStopTrackingTouch.invoke(progress);
                performClick();
                return true;
            default:
                return true;
        }
    }
}
