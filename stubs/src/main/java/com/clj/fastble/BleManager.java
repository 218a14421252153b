// Stand-in for FastBle (com.clj.fastble), a BLE library no registry serves: only what the app calls.
// A device, not rebuilt: there is no BLE radio here, so it answers through its callbacks as the library
// does when nothing is in range (a scan finds nothing, a connection times out, and reads, writes,
// notifications and MTU requests fail with "This device not connect!"), unless a caller put a peripheral
// in range (inRange): a scan finds it, a connection opens the system's GATT client to it, and what the
// peripheral answers to each write comes back as notifications of the characteristic.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final String NOT_CONNECTED = "This device not connect!";

    private Handler main;
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Runnable scanEnd;
    private long connectOverTime = 10000;
    private final Map<String, BleDevice> inRange = new LinkedHashMap<>();
    private final Map<String, Function<byte[], List<byte[]>>> peripherals = new HashMap<>();
    private final Map<String, BluetoothGatt> connected = new HashMap<>();
    private final Map<String, BleNotifyCallback> notified = new HashMap<>();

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

    /** A peripheral within reach, and what it answers (the notifications) to each write; null takes it away. */
    public void inRange(BleDevice device, Function<byte[], List<byte[]>> peripheral) {
        if (peripheral == null) {
            disconnect(device);
            inRange.remove(device.getMac());
            peripherals.remove(device.getMac());
        } else {
            inRange.put(device.getMac(), device);
            peripherals.put(device.getMac(), peripheral);
        }
    }

    /** Starts a scan that finds the devices in range and ends after the rule's time-out. */
    public void scan(BleScanCallback callback) {
        cancelScan();
        List<BleDevice> found = new ArrayList<>(inRange.values());
        main().post(() -> callback.onScanStarted(true));
        for (BleDevice device : found) main().post(() -> callback.onScanning(device));
        scanEnd = () -> {
            scanEnd = null;
            callback.onScanFinished(found);
        };
        main().postDelayed(scanEnd, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanEnd != null) {
            main().removeCallbacks(scanEnd);
            scanEnd.run();
        }
    }

    /** A device in range is connected, its services discovered; no other answers and the connection times out. */
    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        main().post(callback::onStartConnect);
        if (inRange.containsKey(device.getMac())) {
            BluetoothGatt gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() { });
            gatt.discoverServices();
            connected.put(device.getMac(), gatt);
            main().post(() -> callback.onConnectSuccess(device, gatt, BluetoothGatt.GATT_SUCCESS));
            return gatt;
        }
        main().postDelayed(() -> callback.onConnectFail(device,
                new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")), connectOverTime);
        return null;
    }

    public void disconnect(BleDevice device) {
        BluetoothGatt gatt = connected.remove(device.getMac());
        notified.remove(device.getMac());
        if (gatt != null) gatt.close();
    }

    public void disconnectAllDevice() {
        for (BleDevice device : new ArrayList<>(inRange.values())) disconnect(device);
    }

    public void destroy() {
        disconnectAllDevice();
        main().removeCallbacksAndMessages(null);
        scanEnd = null;
    }

    public boolean isConnected(BleDevice device) {
        return device != null && connected.containsKey(device.getMac());
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        return device == null ? null : connected.get(device.getMac());
    }

    public void read(BleDevice device, String serviceUuid, String charUuid, BleReadCallback callback) {
        main().post(() -> callback.onReadFailure(notConnected()));
    }

    /** The peripheral's answers to the write reach the characteristic's notify callback, if one is set. */
    public void write(BleDevice device, String serviceUuid, String charUuid, byte[] data, boolean split, BleWriteCallback callback) {
        if (!isConnected(device)) {
            main().post(() -> callback.onWriteFailure(notConnected()));
            return;
        }
        main().post(() -> callback.onWriteSuccess(1, 1, data));
        for (byte[] answer : peripherals.get(device.getMac()).apply(data)) {
            main().post(() -> {
                BleNotifyCallback notify = notified.get(device.getMac());
                if (notify != null) notify.onCharacteristicChanged(answer);
            });
        }
    }

    public void notify(BleDevice device, String serviceUuid, String charUuid, BleNotifyCallback callback) {
        if (!isConnected(device)) {
            main().post(() -> callback.onNotifyFailure(notConnected()));
            return;
        }
        notified.put(device.getMac(), callback);
        main().post(callback::onNotifySuccess);
    }

    public boolean stopNotify(BleDevice device, String serviceUuid, String charUuid) {
        return false;
    }

    public void clearCharacterCallback(BleDevice device) {}

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        main().post(() -> {
            if (isConnected(device)) callback.onMtuChanged(mtu);
            else callback.onSetMTUFailure(notConnected());
        });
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
