/*
 * Queues runnables on the main thread through one shared Handler on the main Looper; each runs
 * later, never inline.
 */
package com.galrelia.smarthome.utils.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    public static void postOnUiThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
