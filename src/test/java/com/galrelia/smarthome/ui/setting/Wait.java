package com.galrelia.smarthome.ui.setting;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;


import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

/** The app's threads under test: Retrofit's answers on the main thread, as on a phone; no work left queued by earlier tests. */
public final class Wait {
    private Wait() {
    }

    /**
     * Retrofit hands its answers to the main thread only where java.vm.name is Dalvik, as on a phone; under
     * Robolectric it would call the app's listeners on OkHttp's threads, where LiveData and views refuse them.
     * Sets Retrofit's callback executor to the main looper and returns the one it had, for the test's end. The field
     * is a static final, which compiled code may take for a constant: surefire's argLine keeps Retrofit.Builder.build,
     * its reader, from being compiled or inlined.
     */
    public static Executor callbacksOn(Executor executor) throws ReflectiveOperationException {
        Field field = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor");
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Object base = unsafe.staticFieldBase(field);
        long offset = unsafe.staticFieldOffset(field);
        Executor before = (Executor) unsafe.getObject(base, offset);
        unsafe.putObject(base, offset, executor);
        return before;
    }

    public static Executor callbacksOnMainThread() throws ReflectiveOperationException {
        return callbacksOn(command -> new Handler(Looper.getMainLooper()).post(command));
    }

    /**
     * Drops the tasks that the screens of earlier tests left queued on AsyncTask's one serial executor: each device
     * list sync of DeviceRepository holds it a second, and a dashboard's tests leave up to a minute of them, which the
     * test's own database reads and commands would wait behind. Waits, up to 10 s, for the one still running to end:
     * a sync of the home's rooms leaves them deleted for its second.
     */
    public static void serialTasksDropped() throws ReflectiveOperationException, InterruptedException {
        Field tasks = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mTasks");
        Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        tasks.setAccessible(true);
        active.setAccessible(true);
        Object running;
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            ((Collection<?>) tasks.get(AsyncTask.SERIAL_EXECUTOR)).clear();
            running = active.get(AsyncTask.SERIAL_EXECUTOR);
        }
        for (long end = System.currentTimeMillis() + 10_000; running != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                if (active.get(AsyncTask.SERIAL_EXECUTOR) != running) return;
            }
        }
    }

    /**
     * Restarts EventBus's delivery on the main thread where an earlier test ended while its poster had a message
     * queued: the sandbox drops the main looper's messages between tests, and the poster, still marked active, would
     * post none again, so no MAIN or MAIN_ORDERED subscriber would hear of later events.
     */
    public static void mainThreadEventsResumed() throws ReflectiveOperationException {
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Handler poster = (Handler) posterField.get(EventBus.getDefault());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        synchronized (poster) {
            if (active.getBoolean(poster)) poster.sendMessage(poster.obtainMessage());
        }
    }
}
