/*
 * Slides one view along its translationY to a target offset over 500 ms and passes each animated
 * value to an optional callback. initAnimator must run before startAnimation: it records the
 * animation type and builds a new ObjectAnimator in originAnimator, cancelling any previous one.
 * startAnimation then plays whatever animator that field holds.
 */
package com.galrelia.smarthome.utils.view.bar.bottombar;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;

class BottomBarAnimation {
    private final int DEFAULT_DURATION = 500;
    private final int DEFAULT_DELAY = 0;

    public enum ANIMATION_TYPE {
        TYPE_HIDING_TRANSITION_Y,
    }

    private ANIMATION_TYPE typeAnimation;
    private ObjectAnimator originAnimator;

    private void initAnimatorHidingTransitionY(@NonNull View view, int toY) {
        if (originAnimator != null) {
            originAnimator.cancel();
        }

        // With only an end value given, ObjectAnimator reads the start from the view's current
        // translationY when it starts, so a new slide begins where the last one stopped.
        originAnimator = ObjectAnimator.ofFloat(view, "translationY", toY);
        originAnimator.setDuration(DEFAULT_DURATION);
        originAnimator.setStartDelay(DEFAULT_DELAY);
        originAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The listener is read on every frame, so one set by startAnimation(listener)
                // after init still receives the values.
                if (listener == null) {
                    return;
                }

                float currentTranslate = (float) animation.getAnimatedValue();
                listener.onValueChange(currentTranslate);
            }
        });
    }

    private void startAnimationHidingTransitionY() {
        if (originAnimator != null && originAnimator.isRunning()) {
            originAnimator.cancel();
        }

        originAnimator.start();
    }

    public void initAnimator(ANIMATION_TYPE type, int toY, View... views) {
        typeAnimation = type;
        if (type == ANIMATION_TYPE.TYPE_HIDING_TRANSITION_Y) {
            // Only the first view is animated, so views must hold at least one.
            initAnimatorHidingTransitionY(views[0], toY);
        }
    }

    public void startAnimation() {
        if (typeAnimation == ANIMATION_TYPE.TYPE_HIDING_TRANSITION_Y) {
            startAnimationHidingTransitionY();
        }
    }

    protected interface OnAnimationChanged {
        void onValueChange(float value);
    }

    private OnAnimationChanged listener;

    public void startAnimation(@NonNull OnAnimationChanged listener) {
        this.listener = listener;
        startAnimation();
    }
}
