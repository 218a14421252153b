/*
 * CoordinatorLayout behavior that moves a CustomSwipeToRefresh vertically as an AppBarLayout
 * scrolls. With the bar at y 0 the child sits just below it. As the bar moves up, the child rises
 * linearly toward a fixed offset from the top. Only Y changes, and each endpoint is kept once it
 * has been computed as nonzero.
 */
package com.galrelia.smarthome.utils.view.coordinator.behaviour;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh;

public class SwipeTransitionLayout extends CoordinatorLayout.Behavior<CustomSwipeToRefresh> {
    private Context mContext;

    // Offset at which user should stop scroll down
    private float minDependencyY = 0;

    private float maxDependencyY, dependencyY;
    private float startLinearY;
    private float endLinearY;
    private float linearY;

    public SwipeTransitionLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull CustomSwipeToRefresh child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull CustomSwipeToRefresh child, @NonNull View dependency) {
        calculatorCoordinate(child, dependency);
        // Reached only when the bar has moved up by more than maxDependencyY; the child then stays
        // where it was.
        if (dependencyY < minDependencyY) {
            return true;
        }

        child.setY(linearY);
        return true;
    }

    private void calculatorCoordinate(@NonNull CustomSwipeToRefresh child, @NonNull View dependency) {
        if (maxDependencyY == 0) {
            // Start Y equals this value, so with the bar at y 0 the child rests 5sdp below the
            // bar's height.
            maxDependencyY = dependency.getHeight() + mContext.getResources().getDimensionPixelOffset(R.dimen._5sdp);
        }

        if (startLinearY == 0) {
            startLinearY = maxDependencyY;
        }

        if (endLinearY == 0) {
            // End Y is a fixed sum of dimension resources, leaving that much room above the child
            // when the ratio reaches 0.
            endLinearY = mContext.getResources().getDimensionPixelOffset(R.dimen.app_32dp)
                    + mContext.getResources().getDimensionPixelOffset(R.dimen.app_16dp)
                    + mContext.getResources().getDimensionPixelOffset(R.dimen.app_15dp)
                    + mContext.getResources().getDimensionPixelOffset(R.dimen.app_40dp)
                    + mContext.getResources().getDimensionPixelOffset(R.dimen.app_40dp);
        }

        // Equals maxDependencyY when the bar is at y 0 and falls as the bar moves up.
        dependencyY = maxDependencyY + dependency.getY();

        calculateY();
    }

    private void calculateY() {
        // Example: max 600, end 400 and bar y -150 give ratio 0.75, so y = 400 - 0.75 * (400 -
        // 600) = 550.
        linearY = endLinearY - ((dependencyY / maxDependencyY) * (endLinearY - startLinearY));
    }
}
