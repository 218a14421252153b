/*
 * Keeps one process-wide night-mode value, saves it under the theme preference key, and restarts
 * screens after a switch. The first two constructors apply the given theme and seed the shared
 * value, while the single-argument one only binds the activity. Each switch method records the new
 * mode before it starts the dashboard or login screen with an update_setting extra. The activity
 * is held weakly, so these calls need it to still be alive.
 */
package com.galrelia.smarthome.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.ui.login.LoginActivity;

import java.lang.ref.WeakReference;

public class NightModeHelper {

    /**
     * Shared by every instance. Zero is read as not yet chosen, so only the first non-zero mode
     * given to init sticks until updateConfig changes it.
     */
    private static int sUiNightMode;
    private WeakReference<FragmentActivity> mActivity;
    private SharedPreferences mPrefs;

    public NightModeHelper(FragmentActivity activity, int theme) {
        // Falls back to the night bits of the current configuration when no theme has been saved,
        // for example UI_MODE_NIGHT_YES when the system is dark.
        int currentNightMode = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        mPrefs = PreferencesUtiles.getSp(activity);
        init(activity, theme, mPrefs.getInt(PreferencesUtiles.PREF_THEME, currentNightMode));
    }

    public NightModeHelper(FragmentActivity activity, int theme, int uiMode) {
        init(activity, theme, uiMode);
    }

    /**
     * Binds the helper to the activity without applying a theme or night mode.
     * @param activity the activity
     */
    public NightModeHelper(FragmentActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    private void init(FragmentActivity activity, int theme, int nightMode) {
        mActivity = new WeakReference<>(activity);
        if (sUiNightMode == 0) {
            sUiNightMode = nightMode;
        }
        updateConfig(sUiNightMode);
        activity.setTheme(theme);
    }

    private void updateConfig(int nightMode) {
        FragmentActivity activity = mActivity.get();
        if (activity == null) {
            throw new IllegalStateException("Activity went away?");
        }
        sUiNightMode = nightMode;

        // mPrefs is set only by the first constructor, so helpers built the other two ways change
        // the in-memory mode without saving it.
        if (mPrefs != null) {
            mPrefs.edit().putInt(PreferencesUtiles.PREF_THEME, sUiNightMode).apply();
        }
    }

    public static int getUiNightMode() {
        return sUiNightMode;
    }

    public void notNight() {
        updateConfig(Configuration.UI_MODE_NIGHT_NO);
        restartActivity();
    }

    public void notNightLogin() {
        updateConfig(Configuration.UI_MODE_NIGHT_NO);
        restartActivityLogin();
    }

    public void night() {
        updateConfig(Configuration.UI_MODE_NIGHT_YES);
        restartActivity();
    }

    public void changeLang() {
        Intent intent = new Intent(mActivity.get().getApplicationContext(), DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("update_setting", true);
        mActivity.get().startActivity(intent);
        mActivity.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void restartActivity() {
        Intent intent = new Intent(mActivity.get().getApplicationContext(), DashboardActivity.class);
        // CLEAR_TASK together with NEW_TASK wipes the back stack, so the dashboard becomes the
        // only screen. changeLang uses CLEAR_TOP instead, which keeps any screens below an
        // existing dashboard.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("update_setting", true);
        mActivity.get().startActivity(intent);
        mActivity.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void restartActivityLogin() {
        Intent intent = new Intent(mActivity.get().getApplicationContext(), LoginActivity.class);
        intent.putExtra("update_setting", true);
        mActivity.get().startActivity(intent);
        mActivity.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mActivity.get().finish();
    }

}
