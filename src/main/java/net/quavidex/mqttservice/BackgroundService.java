package net.quavidex.mqttservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the MQTT services: a started (not bound) service whose posted work runs off the main
 * thread, one runnable at a time, in the order posted.
 */
public abstract class BackgroundService extends Service {

    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    protected void post(Runnable runnable) {
        worker.execute(runnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
