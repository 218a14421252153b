// Stand-in for EspTouch (com.espressif.iot.esptouch), a Wi-Fi provisioning SDK no registry serves: only what the app calls.
// A device, not rebuilt: no device to provision is on this network, so the task waits for answers that
// never come and then reports one unsuccessful result, or a cancelled one when interrupted, as the SDK does.
package com.espressif.iot.esptouch;

import android.content.Context;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    /** How long the task waits for devices to answer. */
    static final long TIMEOUT_MILLIS = 30000;

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    private boolean broadcast = true;
    private IEsptouchListener listener;
    private volatile boolean cancelled;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        synchronized (this) {
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            try {
                while (!cancelled && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                cancelled = true;
            }
        }
        return Collections.singletonList(new Result(false, cancelled, null, null));
    }

    @Override
    public synchronized void interrupt() {
        cancelled = true;
        notifyAll();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    static final class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override public boolean isSuc() { return suc; }

        @Override public String getBssid() { return bssid; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public InetAddress getInetAddress() { return address; }
    }
}
