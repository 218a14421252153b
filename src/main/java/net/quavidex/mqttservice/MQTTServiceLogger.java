/*
 * Forwards each call unchanged to android.util.Log at debug, info or error level. The two error
 * overloads differ only in passing a Throwable, whose stack trace Log appends.
 */
package net.quavidex.mqttservice;

import android.util.Log;

/**
 * Log output of the MQTT services.
 */
public final class MQTTServiceLogger {

    private MQTTServiceLogger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
