/*
 * Draws a ring that is either a countdown arc or a spinning loading indicator, as chosen by
 * setType. prepare stores the seconds, animates the arc to the remaining percentage and starts a
 * one-second Timer. That timer's task decrements only while the state is START and posts redraws
 * and listener calls to the UI thread through the Context cast to Activity. start, pause, resume
 * and stop change the state field that the timer thread reads. In loading mode an endless animator
 * rotates startAngle while a second Timer calls the listener a set number of times, then switches
 * to countdown mode and reports a timeout.
 */
package com.galrelia.smarthome.utils.view.progress.circle;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.galrelia.smarthome.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircleProgressBarView extends View {

    private float strokeWidth = 4;
    private int color;
    private int bgColor;
    /**
     * Progress on a 0..max scale. The countdown stores a percentage here, so the arc matches the
     * remaining time only while max is 100.
     */
    private float progress = 0;
    /**
     * Remaining-time percentage. The timer thread writes it through calculatePercentage, and the
     * UI-thread runnable animates the arc to it.
     */
    private float newPProgress = 0;
    private int min = 0;
    private int max = 100;
    private int totalSecond;
    private int second;
    /**
     * Arc start in degrees, where -90 is twelve o'clock. The loading animator rotates it and the
     * process animator returns it to -90.
     */
    private int startAngle = -90;
    /**
     * Step added to indexLoading on each loading draw: +2 while the arc grows and -2 while it
     * shrinks.
     */
    private int index;
    private int indexLoading;
    private STATE state = STATE.STOP;
    private TYPE type = TYPE.LOADING;

    private Paint backgroundPaint;
    private Paint foregroundPaint;

    private RectF rectF;
    private ProgressCountDownListener listener;
    private TimerTask taskProcess;
    private Timer timerProcess;
    private TimerTask taskLoading;
    private Timer timerLoading;
    private ObjectAnimator processAnimation;
    private ObjectAnimator loadingAnimation;
    private Context mContext;
    /**
     * Once true, notifyStateChange no longer calls the listener.
     */
    private boolean isDetached = false;

    public CircleProgressBarView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Forces a square of the smaller side. rectF is inset by half the stroke so the stroke
        // stays inside the bounds; for example, 200x300 with stroke 4 gives a 200x200 view and a
        // rect of (2,2,198,198).
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        rectF.set(0 + strokeWidth / 2,  0 + strokeWidth / 2,
                min - strokeWidth / 2, min - strokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (type == TYPE.PROCESS) {
            drawProcess(canvas);
        } else {
            drawLoading(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mContext = getContext();
        // Restarts the spinner when the view is attached again after a detach canceled it.
        if (loadingAnimation != null && !loadingAnimation.isStarted()) {
            loadingAnimation.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set before stop so the STOP transition is not reported during teardown. The timers are
        // canceled before mContext is cleared because their runnables cast it.
        isDetached = true;
        stop();
        stopTaskLoading();
        if (loadingAnimation != null) {
            loadingAnimation.cancel();
        }
        mContext = null;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        backgroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setStrokeWidth(strokeWidth);
        this.invalidate();
        // requestLayout makes onMeasure recompute the rect inset for the new stroke.
        this.requestLayout();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Called by name from the "progress" ObjectAnimator in setProgressWithAnimation.
     */
    @SuppressWarnings("unused") // API
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @SuppressWarnings("unused") // API
    public void setStartAngle(float angle) {
        // Invoked by the "startAngle" animators. The cast truncates, so -45.7 becomes -45.
        this.startAngle = (int) angle;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        rectF = new RectF();
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CircleProgressBarView, 0, 0);
        try {
            // Indices into R.styleable.CircleProgressBarView
            strokeWidth = attributes.getDimension(4, strokeWidth);
            progress = attributes.getFloat(3, progress);
            color = attributes.getInt(5, color);
            // The background color falls back to the foreground color when unset, and it is
            // painted at 30% alpha.
            bgColor = attributes.getInt(0, color);
            min = attributes.getInt(2, min);
            max = attributes.getInt(1, max);
        } finally {
            attributes.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(adjustAlpha(bgColor, 0.3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);

        // Default values
        setMax(max);
    }

    private void calculatePercentage() {
        // Remaining share in percent: 30 of 120 seconds gives 25. prepare ensures totalSecond is
        // positive before this runs.
        newPProgress = (float) (second * 100) / totalSecond;
    }

    private void setProgressWithAnimation(float progress) {
        // Animates from the current getProgress value to the target over one second, redrawing
        // through setProgress.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
        animation.setDuration(1 * 1000);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    private void notifyStateChange() {
        if (listener != null && !isDetached) listener.onProgressStateChange(state);
    }

    private void drawProcess(Canvas canvas) {
        canvas.drawOval(rectF, backgroundPaint);
        // The sweep is proportional to progress: progress 25 with max 100 gives 90 degrees.
        float angle = 360 * progress / max;
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);
    }

    private void drawLoading(Canvas canvas) {
        canvas.drawOval(rectF, backgroundPaint);
        // Starting from 0, the step becomes +2, and once indexLoading exceeds 160 (at 162) it
        // flips to -2. indexLoading therefore bounces between 2 and 162, and the sweep between 162
        // and 322 degrees, advancing once per frame triggered by startAngle invalidations.
        if (indexLoading > 160) {
            index = -2;
        } else if (indexLoading <= 0) {
            index = 2;
        }
        indexLoading += index;
        float mAngle = 160;
        float angle = indexLoading + mAngle;
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);
    }

    private void stopTaskLoading() {
        // Both the task and the timer are cleared, so a later setType(LOADING) builds a fresh task
        // and timer.
        if (taskLoading != null) {
            taskLoading.cancel();
            taskLoading = null;
        }
        if (timerLoading != null) {
            timerLoading.cancel();
            timerLoading = null;
        }
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        // Stores the state without notifying the listener or touching the timer.
        this.state = state;
    }

    public int lightenColor(int mainColor, float fraction) {
        // Scales each color channel by fraction, caps it at 255 and keeps the alpha. For example,
        // red 200 with fraction 1.5 gives 255, and fractions below 1 darken.
        float red = Color.red(mainColor) * fraction;
        float green = Color.green(mainColor) * fraction;
        float blue = Color.blue(mainColor) * fraction;
        int red1 = Math.min(255, (int) red);
        int green1 = Math.min(255, (int) green);
        int blue1 = Math.min(255, (int) blue);
        int alpha = Color.alpha(mainColor);
        return Color.argb(alpha, red1, green1, blue1);
    }

    public int adjustAlpha(int color, float factor) {
        // Only alpha is scaled: 255 times 0.3 rounds to 77.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * timeLooping is the period in seconds between ticks, and tryAmount is the number of
     * onLoadingResponse calls before the timeout. Choosing PROCESS stops all loading work and
     * turns the arc back to the top.
     */
    public void setType(TYPE type, int timeLooping, int tryAmount) {
        this.type = type;
        if (type == TYPE.LOADING) {
            if (processAnimation != null) {
                processAnimation.cancel();
                processAnimation = null;
            }
            if (loadingAnimation == null) {
                // Rotates startAngle to -360 every second, repeating forever. Each change
                // invalidates the view, which also advances the loading sweep.
                loadingAnimation = ObjectAnimator.ofFloat(this, "startAngle", -360);
                loadingAnimation.setDuration(1 * 1000);
                loadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
                loadingAnimation.setInterpolator(new LinearInterpolator());
                loadingAnimation.start();
            }

            if (taskLoading == null) {
                taskLoading = new TimerTask() {
                    private int number = tryAmount;

                    @Override
                    public void run() {
                        // number is checked on the timer thread and decremented on the UI thread.
                        // With timeLooping 5 and tryAmount 3, responses come at 5, 10 and 15
                        // seconds and the timeout at 20.
                        if (number > 0) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) listener.onLoadingResponse();
                                    number--;
                                }
                            });
                        } else {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Switching to PROCESS cancels this task and its timer from
                                    // inside the task.
                                    setType(TYPE.PROCESS, 0, 0);
                                    if (listener != null) listener.onLoadingTimeout();
                                }
                            });
                        }
                    }
                };
                timerLoading = new Timer();
                // Delay and period are both timeLooping seconds, so the first tick comes one
                // period after setType.
                timerLoading.schedule(taskLoading, timeLooping * 1000, timeLooping * 1000);
            }


        } else {
            stopTaskLoading();
            if (loadingAnimation != null) {
                loadingAnimation.cancel();
                loadingAnimation = null;
            }
            if (processAnimation == null) {
                // Animates startAngle back to -90 so the countdown arc starts at the top.
                processAnimation = ObjectAnimator.ofFloat(this, "startAngle", -90);
                processAnimation.setDuration(1 * 1000);
                processAnimation.setInterpolator(new DecelerateInterpolator());
                processAnimation.start();
            }
        }
    }

    public TYPE getType() {
        return type;
    }

    public enum TYPE {
        PROCESS,
        LOADING,
    }

    public enum STATE {
        PREPARE,
        START,
        PAUSE,
        STOP,
    }

    public void setCountDownListener(ProgressCountDownListener listener) {
        this.listener = listener;
    }

    public void setCurrentSecond(int second) {
        // Only stores the value; the arc updates on the next timer tick.
        this.second = second;
    }

    public void prepare(int second, int totalSecond) {
        // Guards the division in calculatePercentage: a nonpositive total leaves everything
        // unchanged.
        if (totalSecond <= 0) return;
        this.totalSecond = totalSecond;
        this.second = second;
        calculatePercentage();
        setProgressWithAnimation(newPProgress);
        // In START or PAUSE, a repeated prepare only re-animates the arc. Otherwise the state
        // becomes PREPARE and the timer is created once.
        if (state == STATE.STOP || state == STATE.PREPARE) {
            state = STATE.PREPARE;
            notifyStateChange();
            if (timerProcess == null) {
                taskProcess = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread. While the state is not START, ticks do
                        // nothing, which is how pausing holds the count.
                        if (state == STATE.START) {
                            CircleProgressBarView.this.second--;
                            calculatePercentage();
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The tick after zero stops the count, so a started 3-second
                                    // count reports 2, 1 and 0 and then stops.
                                    if (CircleProgressBarView.this.second < 0) {
                                        stop();
                                    } else {
                                        if (listener != null) listener.onProgressCountDown(CircleProgressBarView.this.second);
                                        setProgressWithAnimation(newPProgress);
                                    }
                                }
                            });
                        }
                    }
                };

                timerProcess = new Timer();
                // The first run is immediate, then one every second.
                timerProcess.schedule(taskProcess, 0, 1000);
            }
        }
    }

    public void start() {
        // Requires prepare to have created the timer; otherwise the call is ignored.
        if (totalSecond > 0 && timerProcess != null) {
            state = STATE.START;
            notifyStateChange();
        }
    }

    public void pause() {
        if (state == STATE.START || state == STATE.PREPARE) {
            state = STATE.PAUSE;
            notifyStateChange();
        }
    }

    public void resume() {
        // Also moves PREPARE to START, like start, but without checking that a timer exists.
        if (state == STATE.PAUSE || state == STATE.PREPARE) {
            state = STATE.START;
            notifyStateChange();
        }
    }

    public void stop() {
        state = STATE.STOP;
        notifyStateChange();
        // Cancels the countdown timer so a later prepare creates a new one. The arc is then
        // animated back to 0.
        if (taskProcess != null && timerProcess != null) {
            taskProcess.cancel();
            timerProcess.cancel();
            taskProcess = null;
            timerProcess = null;
        }
        setProgressWithAnimation(0);
    }

    public void pauseImmediately() {
        // Unlike pause, this sets PAUSE from any state, STOP included.
        state = STATE.PAUSE;
        notifyStateChange();
    }

    public interface ProgressCountDownListener {
        void onProgressCountDown(int second);

        void onProgressStateChange(STATE state);

        void onLoadingResponse();

        void onLoadingTimeout();
    }

}
