// Stand-in for PushDownAnim (com.thekhaeng.pushdownanim), which no registry serves: only what the app calls.
package com.thekhaeng.pushdownanim;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/** Shrinks views while they are pressed and springs them back on release; clicks pass through. */
public class PushDownAnim {
    /** Scale is a factor (0..1). */
    public static final int MODE_SCALE = 0;
    /** Scale is the number of dp each side moves in. */
    public static final int MODE_STATIC_DP = 1;
    private static final long DURATION_MILLIS = 50;

    private final View[] views;
    private int mode = MODE_SCALE;
    private float scale = 0.97f;

    private PushDownAnim(View[] views) {
        this.views = views;
        for (View v : views) {
            if (v == null) continue;
            v.setOnTouchListener((view, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        animate(view, factor(view));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        animate(view, 1f);
                        break;
                    default:
                        break;
                }
                return false;
            });
        }
    }

    public static PushDownAnim setPushDownAnimTo(View... views) {
        return new PushDownAnim(views);
    }

    public PushDownAnim setScale(int mode, float scale) {
        this.mode = mode;
        this.scale = scale;
        return this;
    }

    public PushDownAnim setOnClickListener(View.OnClickListener listener) {
        for (View v : views) if (v != null) v.setOnClickListener(listener);
        return this;
    }

    private float factor(View v) {
        if (mode == MODE_SCALE) return scale;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, v.getResources().getDisplayMetrics());
        return v.getWidth() > 0 ? Math.max(0f, (v.getWidth() - 2 * px) / v.getWidth()) : 1f;
    }

    private static void animate(View v, float to) {
        v.animate().scaleX(to).scaleY(to).setDuration(DURATION_MILLIS).start();
    }
}
