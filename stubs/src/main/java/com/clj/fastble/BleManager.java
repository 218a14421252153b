// Stand-in for FastBle (com.clj.fastble), a BLE library no registry serves: only what the app calls.
// A device, not rebuilt: there is no BLE radio or peripheral here, so it answers through its callbacks
// as the library does when nothing is in range: a scan finds nothing, a connection times out, and
// reads, writes, notifications and MTU requests fail with "This device not connect!".
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import java.util.ArrayList;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final String NOT_CONNECTED = "This device not connect!";

    private Handler main;
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Runnable scanEnd;
    private long connectOverTime = 10000;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) { return this; }

    public BleManager setSplitWriteNum(int num) { return this; }

    public BleManager setReConnectCount(int count, long intervalMillis) { return this; }

    public BleManager setConnectOverTime(long millis) {
        connectOverTime = millis;
        return this;
    }

    public BleManager setOperateTimeout(int millis) { return this; }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.enable();
    }

    public void disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.disable();
    }

    /** Starts a scan that finds no device and ends after the rule's time-out. */
    public void scan(BleScanCallback callback) {
        cancelScan();
        main().post(() -> callback.onScanStarted(true));
        scanEnd = () -> {
            scanEnd = null;
            callback.onScanFinished(new ArrayList<>());
        };
        main().postDelayed(scanEnd, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanEnd != null) {
            main().removeCallbacks(scanEnd);
            scanEnd.run();
        }
    }

    /** No device answers: the connection fails after the connect time-out. */
    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        main().post(callback::onStartConnect);
        main().postDelayed(() -> callback.onConnectFail(device,
                new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")), connectOverTime);
        return null;
    }

    public void disconnect(BleDevice device) {}

    public void disconnectAllDevice() {}

    public void destroy() {
        main().removeCallbacksAndMessages(null);
        scanEnd = null;
    }

    public boolean isConnected(BleDevice device) {
        return false;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        return null;
    }

    public void read(BleDevice device, String serviceUuid, String charUuid, BleReadCallback callback) {
        main().post(() -> callback.onReadFailure(notConnected()));
    }

    public void write(BleDevice device, String serviceUuid, String charUuid, byte[] data, boolean split, BleWriteCallback callback) {
        main().post(() -> callback.onWriteFailure(notConnected()));
    }

    public void notify(BleDevice device, String serviceUuid, String charUuid, BleNotifyCallback callback) {
        main().post(() -> callback.onNotifyFailure(notConnected()));
    }

    public boolean stopNotify(BleDevice device, String serviceUuid, String charUuid) {
        return false;
    }

    public void clearCharacterCallback(BleDevice device) {}

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        main().post(() -> callback.onSetMTUFailure(notConnected()));
    }

    /** Callbacks arrive on the main thread, as with the library. */
    private Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) main = new Handler(Looper.getMainLooper());
        return main;
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, NOT_CONNECTED);
    }
}
