package com.galrelia.smarthome.ui.device.camera.playback;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The playback time line of a day: a RulerView that scrolls under a fixed centre mark. The value
 * is the minute of the day under the mark (hour * RulerView.NUMBER_UNIT_IN_A_HOUR + minute); the
 * listener hears it while the line moves and once it stops.
 */
public class RulerValuePicker extends FrameLayout {
    private static final long SETTLE_DELAY_MS = 300;

    private final RulerView mRulerView;
    private final HorizontalScrollView mScrollView;
    private RulerValuePickerListener mListener;
    private final Runnable mSettled = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                int value = getCurrentValue();
                mListener.onValueChange(value);
                mListener.onValueChange(value, mRulerView.isHasPlayback(value));
            }
        }
    };

    public RulerValuePicker(Context context) {
        this(context, null);
    }

    public RulerValuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRulerView = new RulerView(context, attrs);
        mRulerView.setValueRange(0, 24 * RulerView.NUMBER_UNIT_IN_A_HOUR + 1);
        mScrollView = new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (mListener != null) {
                    mListener.onIntermediateValueChange(getCurrentValue());
                }
                removeCallbacks(mSettled);
                postDelayed(mSettled, SETTLE_DELAY_MS);
            }
        };
        mScrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout container = new LinearLayout(context);
        container.addView(mRulerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(container);
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View mark = new View(context);
        mark.setBackgroundColor(Color.RED);
        addView(mark, new LayoutParams(4, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half a width of padding on both sides lets the first and last minute reach the mark.
        View container = mScrollView.getChildAt(0);
        container.setPadding(w / 2, 0, w / 2, 0);
    }

    public void setValuePickerListener(RulerValuePickerListener listener) {
        mListener = listener;
    }

    public RulerView getRulerView() {
        return mRulerView;
    }

    /** The minute of the day under the mark. */
    public int getCurrentValue() {
        return mScrollView.getScrollX() / mRulerView.getIndicatorIntervalWidth();
    }

    /** The time under the mark as "HH:mm". */
    public String getTimeCurrent() {
        int value = getCurrentValue();
        return String.format(Locale.US, "%02d:%02d",
                value / RulerView.NUMBER_UNIT_IN_A_HOUR, value % RulerView.NUMBER_UNIT_IN_A_HOUR);
    }

    public void scrollToTime(int value) {
        mScrollView.smoothScrollTo(value * mRulerView.getIndicatorIntervalWidth(), 0);
    }

    public void clearDataOfRuleView() {
        mRulerView.clearData();
    }

    public void saveTimeHasPlayback(int hour, int minute, int second) {
        mRulerView.saveTimeHasPlayback(hour, minute, second);
    }

    public void invalidateRuleView() {
        mRulerView.invalidate();
    }
}
