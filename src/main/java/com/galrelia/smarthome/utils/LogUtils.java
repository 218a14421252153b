/*
 * Wraps android.util.Log so that every call first drops a null or empty message. The
 * single-argument methods log under one shared tag and the two-argument ones under the caller's
 * tag. logPerformance uses a separate tag, so timing lines can be filtered apart from the rest.
 */
package com.galrelia.smarthome.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {
    private static final String TAG = "SmartHome";
    private static final String PERFORMANCE = "SMART_HOME_PERFORMANCE";

    public static void v(String message) {
        // TextUtils.isEmpty treats null the same as an empty string, so neither reaches Log.
        if (TextUtils.isEmpty(message)) return;
        Log.v(TAG, message);
    }

    public static void d(String tag, String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.d(tag, message);
    }

    public static void d(String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.d(TAG, message);
    }

    public static void i(String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.i(TAG, message);
    }

    public static void w(String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.w(TAG, message);
    }

    // Does not output anything.
    public static void e(String message) {
        if (TextUtils.isEmpty(message)) return;
    }

    public static void e(String tag, String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.e(tag, message);
    }

    /**
     * Logs at info level under its own tag rather than TAG, so performance output can be filtered
     * without the app's other logging.
     */
    public static void logPerformance(String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.i(PERFORMANCE, message);
    }

    // Does not output anything.
    public static void s(String message) {
        if (TextUtils.isEmpty(message)) return;
    }

    /**
     * The name the network traces call s by.
     */
    public static void logSilently(String message) {
        s(message);
    }
}
