/*
 * CoordinatorLayout behavior that moves a LinearLayout diagonally as an AppBarLayout scrolls. On
 * each change of the bar it turns the bar's position into a ratio of its height. It then
 * interpolates the child between a start point near the bar's lower left and an end point a third
 * of the way across, near the top. Each endpoint is computed lazily from resources and the bar's
 * size.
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

public class LeftTransitionLinearLayout extends CoordinatorLayout.Behavior<LinearLayout> {
    private Context mContext;

    // Offset at which user should stop scroll down
    private float minDependencyY = 0;

    private float maxDependencyY, dependencyY;
    private float startLinearX, startLinearY;
    private float endLinearX, endLinearY;
    private float linearX, linearY;

    public LeftTransitionLinearLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull View dependency) {
        calculatorCoordinate(dependency);
        // This happens only when the bar has moved up by more than its height; the child then
        // keeps its last position.
        if (dependencyY < minDependencyY) {
            return true;
        }

        child.setX(linearX);
        child.setY(linearY);
        return true;
    }

    private void calculatorCoordinate(@NonNull View dependency) {
        // Each endpoint is fixed the first time it is computed as nonzero and kept afterwards, so
        // later size changes of the bar are not picked up.
        if (maxDependencyY == 0) {
            maxDependencyY = dependency.getHeight();
        }

        if (startLinearX == 0) {
            startLinearX = mContext.getResources().getDimensionPixelOffset(R.dimen.app_32dp);
        }

        if (endLinearX == 0) {
            endLinearX = dependency.getWidth() / 3;
        }

        if (startLinearY == 0) {
            startLinearY = maxDependencyY - mContext.getResources().getDimensionPixelOffset(R.dimen.app_64dp);
        }

        if (endLinearY == 0) {
            endLinearY = mContext.getResources().getDimensionPixelOffset(R.dimen.app_8dp);
        }

        // Equals the bar's height when the bar is at y 0 and falls to 0 as the bar moves up by its
        // full height.
        dependencyY = maxDependencyY + dependency.getY();

        calculateX();
        calculateY();
    }

    private void calculateX() {
        // Ratio 1 gives the start and ratio 0 the end. Example: start 84, end 360, height 600 and
        // bar y -300 give ratio 0.5, so x = 360 - 0.5 * 276 = 222.
        linearX = endLinearX - ((dependencyY / maxDependencyY) * (endLinearX - startLinearX));
    }

    private void calculateY() {
        linearY = endLinearY - ((dependencyY / maxDependencyY) * (endLinearY - startLinearY));
    }
}
