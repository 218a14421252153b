// Stand-in for EspTouch (com.espressif.iot.esptouch), a Wi-Fi provisioning SDK no registry serves: only what the app calls.
// A device, not rebuilt: the task hands the Wi-Fi network's name, BSSID and password to each device a caller
// put in range (inRange); those that join it are reported, each as it answers and in the results, by their
// BSSID and address. With fewer than asked for, the task waits for answers that never come and then reports
// those, or one unsuccessful result, or a cancelled one when interrupted, as the SDK does.
package com.espressif.iot.esptouch;

import android.content.Context;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsptouchTask implements IEsptouchTask {
    /** How long the task waits for devices to answer. */
    static final long TIMEOUT_MILLIS = 30000;
    private static final Map<String, Device> IN_RANGE = new LinkedHashMap<>();

    /** A device in smart-config mode: given a network's name, BSSID and password, its address once it joined, or null. */
    public interface Device {
        InetAddress join(byte[] ssid, byte[] bssid, byte[] password);
    }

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

    /** A device within reach, known by its BSSID; null takes it away. */
    public static synchronized void inRange(String bssid, Device device) {
        if (device == null) IN_RANGE.remove(bssid);
        else IN_RANGE.put(bssid, device);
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
        List<IEsptouchResult> joined = new ArrayList<>();
        Map<String, Device> devices;
        synchronized (EsptouchTask.class) {
            devices = new LinkedHashMap<>(IN_RANGE);
        }
        for (Map.Entry<String, Device> device : devices.entrySet()) {
            InetAddress address = device.getValue().join(apSsid, apBssid, apPassword);
            if (address == null) continue;
            Result result = new Result(true, false, device.getKey(), address);
            joined.add(result);
            if (listener != null) listener.onEsptouchResultAdded(result);
        }
        if (expectCount > 0 && joined.size() >= expectCount) return joined;
        synchronized (this) {
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            try {
                while (!cancelled && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                cancelled = true;
            }
        }
        if (!joined.isEmpty() && !cancelled) return joined;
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
