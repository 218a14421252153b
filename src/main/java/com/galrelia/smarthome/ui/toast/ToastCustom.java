package com.galrelia.smarthome.ui.toast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galrelia.smarthome.utils.LogUtils;

/**
 * @summary This is a toast, but using a custom view.<br />
 * The view is added as an overlay to the activity's content view, below the
 * status bar, and fades in when shown. Swiping it up hides it.
 */

public class ToastCustom {
    // Duration for the Fade animation
    public static final int DEFAULT_ANIMATION_DURATION = 400;

    // Duration of the Toast
    public static final long LENGTH_LONG = 2000;
    public static final long LENGTH_SHORT = 1000;
    public static final String TAG = ToastCustom.class.getSimpleName() + "_SMH" ;

    /**
     * Bound to the looper of the thread that builds the toast, which must have one. The hide tasks
     * run on that thread.
     */
    private Handler mHandler = new Handler();
    private long mLength = LENGTH_SHORT;
    private String mMessage = "";

    // Animation for showing the Toast
    private Animation mShowAnimation;

    // After this time hide the Toast
    private Runnable mCancelTask = new Runnable() {
        @Override
        public void run() {
            // cancel() does nothing when the toast is not shown, so a hide task that runs late has
            // no effect.
            cancel();
        }
    };

    // Listener for the animations
    private Animation.AnimationListener mHiddenShowListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIsAnimationRunning = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The display time starts only once the fade-in ends. With LENGTH_SHORT the toast
            // hides about 400 + 1000 = 1400 ms after show().
            mHandler.postDelayed(mCancelTask, mLength);

            mIsAnimationRunning = false;
        }
    };

    // First child of the Activity's content view
    private ViewGroup mParent;
    private FrameLayout mToastHolder;
    private FrameLayout.LayoutParams mLayoutParams;
    private View mToastView;

    // Swipe tracking
    private float downX, downY;
    private float upX, upY;
    private int MIN_DISTANCE = 100;

    // State
    private boolean mIsShown;
    private boolean mIsAnimationRunning;

    /**
     * @param activity The activity the toast should be shown in
     * @param toastView  A view, defined in a XML for example, that you want to show
     *                 as a toast
     */
    public ToastCustom(Activity activity, View toastView) {
        // The toast is attached to the first child of the content view, which must be a ViewGroup.
        // If the content view has no child, mParent is null and show() does nothing.
        mParent = (ViewGroup) ((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        mToastHolder = new FrameLayout(activity.getBaseContext());
        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL);
        // Keeps the toast below the status bar. The margin stays 0 when the status bar height
        // resource is not found.
        mLayoutParams.topMargin = getStatusBarHeight(activity);
        mToastHolder.setLayoutParams(mLayoutParams);

        mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(DEFAULT_ANIMATION_DURATION);

        mShowAnimation.setAnimationListener(mHiddenShowListener);

        mToastView = toastView;


        mToastHolder.addView(mToastView);

        mToastView.setOnTouchListener((v, event) -> {
            LogUtils.d(TAG, "onTouchView");
            return false;
        });


        mToastView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        // ACTION_DOWN must be consumed to receive the matching ACTION_UP.
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        upX = event.getX();
                        upY = event.getY();

                        float deltaX = downX - upX;
                        float deltaY = downY - upY;

                        // Horizontal movement is checked first. A stroke of more than 100 px
                        // sideways is consumed without hiding, even if it also went up. Only an
                        // upward stroke of more than 100 px, with at most 100 px sideways, hides
                        // the toast: down at y=300 and up at y=150 gives deltaY=150.
                        if (Math.abs(deltaX) > MIN_DISTANCE) {
                            // did move right
                            if (deltaX < 0) {
                                return true;
                            }
                            // did move left
                            if (deltaX > 0) {
                                return true;
                            }
                        } else if (Math.abs(deltaY) > MIN_DISTANCE) {
                            // did move down
                            if (deltaY < 0) {
                                return true;
                            }
                            // did move up

                            if (deltaY > 0) {
                                cancel();
                                return true;
                            }
                        } else {
                            // Movement of 100 px or less on both axes counts as a tap.
                            v.performClick();
                        }
                    }
                }
                return false;
            }
        });
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage(){
       return mMessage;
    }

    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Show the view if the toast at the top of the queue is not showing yet.
     */
    public void show() {

        if(mParent == null)
            return;

        // Nothing is shown unless the queue has a head that is not already showing. A toast must
        // be enqueued before show() has any effect.
        ToastCustom topToast = ToastQueue.getInstance().prevTop();

        if(topToast != null)
          LogUtils.d(TAG, "Information toast at top: "+ topToast.getMessage() +" with status isShowing:"+ topToast.isShowing());

        if (topToast != null && !topToast.isShowing()) {
            // Add the view to the parent
            for (int i = 0; i < mParent.getChildCount(); i++) {
                View child = mParent.getChildAt(i);
                if (child == mToastHolder) {
                    mParent.removeView(child);
                }
            }

            mParent.addView(mToastHolder);
            mIsShown = true;

            if (mShowAnimation != null) {
                mToastHolder.startAnimation(mShowAnimation);
            }

            // Hide after twice the length, counted from now. If the fade-in completes, the earlier
            // post from onAnimationEnd runs first (1400 ms vs 2000 ms for LENGTH_SHORT).
            mHandler.postDelayed(mCancelTask, mLength * 2);
        }
    }

    /**
     * Immediately hide this view and show the next queued toast.
     */
    public void cancel() {

        Log.i(TAG,"cancel notify with mIshown:"+ mIsShown + "; mIsAnimationRunning "+ mIsAnimationRunning);

        if (isShowing()) {
            mParent.removeView(mToastHolder);
            // Removes every pending hide post, from both show() and onAnimationEnd, so none runs
            // later.
            mHandler.removeCallbacks(mCancelTask);

            mIsShown = false;

            // Drops the queue head, which is taken to be this toast, then shows the next queued
            // toast if there is one.
            ToastQueue.getInstance().dequeue();

            ToastCustom topToast = ToastQueue.getInstance().prevTop();
            if (topToast != null && !topToast.isShowing()) {
                // show notify at top
                ToastQueue.getInstance().prevTop().show();
            }
        }
    }

    /**
     * @return true if the Toast view is visible
     */
    public boolean isShowing() {
        return mIsShown;
    }

    /**
     * Set the Gravity of the Toast as if it was a normal Toast.
     *
     * @param gravity the gravity for the view to follow
     */
    public void setGravity(int gravity) {
        // Only the holder's layout params change. A relayout is requested only while attached;
        // otherwise the new gravity applies on the next show().
        mLayoutParams.gravity = gravity;
        if (isShowing()) {
            mToastHolder.requestLayout();
        }
    }

    /**
     * Set how long to show the view for.
     *
     * @param duration Toast.LENGTH_SHORT for the short length, any other value for the long one
     */
    public void setDuration(int duration) {
        // Only Toast.LENGTH_SHORT maps to 1000 ms. Toast.LENGTH_LONG and any other value give 2000
        // ms.
        if (duration == Toast.LENGTH_SHORT)
            mLength = LENGTH_SHORT;
        else
            mLength = LENGTH_LONG;
    }

    /**
     * @return The view that is currently being displayed
     */
    public View getView() {
        return mToastView;
    }

}
