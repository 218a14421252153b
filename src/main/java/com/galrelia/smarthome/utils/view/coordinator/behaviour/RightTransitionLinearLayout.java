/*
 * CoordinatorLayout behavior that moves a LinearLayout as an AppBarLayout scrolls, between a
 * right-aligned start point under the bar and an end point a third of the way across near the top.
 * It interpolates X and Y from the bar's position, and its start X and end Y depend on the child's
 * own width and height. layoutDependsOn stores the child and the bar and registers this as the
 * child's layout change listener. A size change then recomputes the end Y and moves the child at
 * once. The listener is removed when the behavior is detached from its layout params.
 */
package com.galrelia.smarthome.utils.view.coordinator.behaviour;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.galrelia.smarthome.R;

public class RightTransitionLinearLayout extends CoordinatorLayout.Behavior<LinearLayout> implements View.OnLayoutChangeListener {
    private Context mContext;

    // Offset at which user should stop scroll down
    private float minDependencyY = 0;

    private float maxDependencyY, dependencyY;
    private float startLinearX, startLinearY;
    private float endLinearX, endLinearY;
    private float linearX, linearY;

    private LinearLayout childView;
    private View dependencyView;
    private int childWidth, childHeight;

    public RightTransitionLinearLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull View dependency) {
        childView = child;
        // Keeps the child and the app bar so onLayoutChange can reposition the child outside the
        // dependency callback.
        childView.addOnLayoutChangeListener(this);

        if (dependency instanceof AppBarLayout) {
            dependencyView = dependency;
            return true;
        }

        return false;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull View dependency) {
        calculatorCoordinate(child, dependency);
        if (dependencyY < minDependencyY) {
            return true;
        }

        child.setX(linearX);
        child.setY(linearY);
        return true;
    }

    @Override
    public void onDetachedFromLayoutParams() {
        super.onDetachedFromLayoutParams();
        // Undoes the registration made in layoutDependsOn.
        childView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Acts only on a real size change; other layout passes leave positioning to
        // onDependentViewChanged.
        if (childWidth != v.getWidth() || childHeight != v.getHeight()) {
            childWidth = v.getWidth();
            childHeight = v.getHeight();
            // Clearing endLinearY makes calculatorCoordinate recompute it from the new height.
            endLinearY = 0;
            // Repositions only once the bar has been seen (maxDependencyY set) and the child has a
            // nonzero size.
            if (maxDependencyY != 0 && childWidth != 0 && childHeight != 0
                    && dependencyView != null) {
                calculatorCoordinate((LinearLayout) v, dependencyView);
                v.setX(linearX);
                v.setY(linearY);
            }
        }
    }

    private void calculatorCoordinate(@NonNull LinearLayout child, @NonNull View dependency) {
        if (maxDependencyY == 0) {
            maxDependencyY = dependency.getHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen.app_5dp);
        }

        // Recomputed on every call so the child stays right-aligned at its current width. Example:
        // bar 1080, margin 84 px and child 300 give 696.
        startLinearX = dependency.getWidth() - mContext.getResources().getDimensionPixelOffset(R.dimen.app_32dp) - child.getWidth();
        if (endLinearX == 0) {
            endLinearX = dependency.getWidth() / 3;
        }

        if (startLinearY == 0) {
            startLinearY = maxDependencyY - mContext.getResources().getDimensionPixelOffset(R.dimen.app_64dp);
        }

        if (endLinearY == 0) {
            // The end Y leaves 32dp plus the child's height plus 5dp above the child. It is
            // computed from the height seen on the first call, and again after the child's size
            // changes (onLayoutChange clears it).
            endLinearY = mContext.getResources().getDimensionPixelOffset(R.dimen.app_32dp)
                    + child.getHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen.app_5dp);
        }

        dependencyY = maxDependencyY + dependency.getY();

        calculateX();
        calculateY();
    }

    private void calculateX() {
        // Ratio 1 (bar at y 0) puts the child at the start point and ratio 0 at the end; a ratio
        // of 0.25 puts it three quarters of the way to the end.
        linearX = endLinearX - ((dependencyY / maxDependencyY) * (endLinearX - startLinearX));
    }

    private void calculateY() {
        linearY = endLinearY - ((dependencyY / maxDependencyY) * (endLinearY - startLinearY));
    }
}
