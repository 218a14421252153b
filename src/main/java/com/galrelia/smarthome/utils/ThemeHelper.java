/*
 * Saves a light or dark choice under the "theme" preference and switches AppCompat night mode to
 * match.
 */
package com.galrelia.smarthome.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {
    public static final String DEFAULT_MODE = "default";
    public static final String LIGHT_MODE = "light";
    public static final String DARK_MODE = "dark";

    public static void applyTheme(String mode, Context context) {

        // mode must not be null, because a switch on a null String throws NullPointerException.
        // DEFAULT_MODE and any other value match no case, so nothing is saved or applied.
        switch (mode) {
            case LIGHT_MODE:
                PreferencesUtiles.setSpString(context, "theme", mode);
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK_MODE:
                PreferencesUtiles.setSpString(context, "theme", mode);
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }
    }
}
