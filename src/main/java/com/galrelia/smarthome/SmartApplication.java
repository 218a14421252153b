package com.galrelia.smarthome;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: applies the saved theme and keeps the stack of open activities, oldest first,
 * so that screens can close the ones under them.
 */
public class SmartApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static SmartApplication self;

    private final List<Activity> activities = new ArrayList<>();
    private boolean shownOtaUpdate;
    /**
     * True while a camera is being configured; errors are then not shown as alerts.
     */
    public boolean isOnBoardingCam;

    public static SmartApplication self() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        registerActivityLifecycleCallbacks(this);
        // The screens' images are Fresco views (ApiUtils hands RetrofitClient this context itself).
        Fresco.initialize(this);
        ThemeHelper.applyTheme(PreferencesUtiles.getSpString(this, PreferencesUtiles.PREF_THEME, ""), this);
    }

    public boolean isShownOtaUpdate() {
        return shownOtaUpdate;
    }

    public void setShownOtaUpdate(boolean shownOtaUpdate) {
        this.shownOtaUpdate = shownOtaUpdate;
    }

    /**
     * Finishes every open activity but the newest one.
     */
    public void clearBackStackAndRemainTop() {
        for (int i = activities.size() - 2; i >= 0; i--) {
            activities.get(i).finish();
        }
    }

    public void clearAllActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).finish();
        }
    }

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (!activities.contains(activity)) activities.add(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (!activities.contains(activity)) activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
