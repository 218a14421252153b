/*
 * CoordinatorLayout behavior that moves a RelativeLayout vertically with an AppBarLayout, using
 * the same linear ratio as the other transition behaviors. With the bar at y 0 the child's bottom
 * sits 10dp below the bar's height. As the bar moves up, the child rises toward an end Y that
 * leaves room above it for two blocks of its own height and three 8dp gaps.
 */
package com.galrelia.smarthome.utils.view.coordinator.behaviour;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.galrelia.smarthome.R;

public class TimelineTransitionLayout extends CoordinatorLayout.Behavior<RelativeLayout> {
    private Context mContext;

    // Offset at which user should stop scroll down
    private float minDependencyY = 0;

    private float maxDependencyY, dependencyY;
    private float startLinearY;
    private float endLinearY;
    private float linearY;

    public TimelineTransitionLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull RelativeLayout child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull RelativeLayout child, @NonNull View dependency) {
        calculatorCoordinate(child, dependency);
        if (dependencyY < minDependencyY) {
            return true;
        }

        child.setY(linearY);
        return true;
    }

    private void calculatorCoordinate(@NonNull RelativeLayout child, @NonNull View dependency) {
        if (maxDependencyY == 0) {
            maxDependencyY = dependency.getHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen.app_10dp);
        }

        if (startLinearY == 0) {
            // The child's top is placed so its bottom meets maxDependencyY. Its height is read on
            // the first call, and if it is still 0 then, startLinearY equals maxDependencyY and is
            // kept.
            startLinearY = maxDependencyY - child.getHeight();
        }

        if (endLinearY == 0) {
            // Uses the same first-call height, so a child measured later does not change this
            // value.
            endLinearY = mContext.getResources().getDimensionPixelOffset(R.dimen.app_8dp)
                    + child.getHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen.app_8dp)
                    + child.getHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen.app_8dp);
        }

        dependencyY = maxDependencyY + dependency.getY();

        calculateY();
    }

    private void calculateY() {
        // Example: max 500, start 380, end 300 and bar y -250 give ratio 0.5, so y = 300 - 0.5 *
        // (300 - 380) = 340.
        linearY = endLinearY - ((dependencyY / maxDependencyY) * (endLinearY - startLinearY));
    }
}
