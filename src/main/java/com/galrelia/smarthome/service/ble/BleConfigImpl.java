/*
 * Sets up the FastBle manager singleton for the app. initBle binds it to the Application, and
 * configBle applies logging, the split-write size, reconnect retries, the connect timeout and the
 * operation timeout. configRuleScan installs a scan filter built from comma-separated strings. All
 * three act on the shared BleManager instance, so their settings carry over to every later scan or
 * connection made through it.
 */
package com.galrelia.smarthome.service.ble;

import android.app.Application;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.UUID;

public class BleConfigImpl implements BleConfigService {

    private static final long CONNECT_OVER_TIME = 20 * 1000; // 20s
    private static final long SCAN_TIMEOUT = 10 * 1000; // 10s
    /**
     * This is passed with INTERVAL_RETRY to setReConnectCount: one retry, 5000 ms apart.
     */
    private static final int COUNT_RETRY = 1;
    private static final long INTERVAL_RETRY = 5 * 1000; // 5s
    private static final int SPLIT_NUM = 64;
    private static final int OPERATION_TIMEOUT = 5 * 1000; // 5s

    @Override
    public void initBle(Application application) {
        BleManager.getInstance().init(application);
    }

    @Override
    public void configBle() {
        BleManager.getInstance()
                .enableLog(true)
                .setSplitWriteNum(SPLIT_NUM)
                .setReConnectCount(COUNT_RETRY, INTERVAL_RETRY)
                .setConnectOverTime(CONNECT_OVER_TIME)
                .setOperateTimeout(OPERATION_TIMEOUT);
    }

    @Override
    public void configRuleScan(String uuidServiceString, String deviceNameString, String deviceMac) {
        // Null or empty input gives a null array. Otherwise the string is split on commas with no
        // trimming, so a space beside a comma stays part of the entry.
        String[] uuidServices = TextUtils.isEmpty(uuidServiceString) ? null : uuidServiceString.split(",");
        String[] deviceNames = !TextUtils.isEmpty(deviceNameString) ? deviceNameString.split(",") : null;

        UUID[] serviceUuids;
        if (uuidServices != null && uuidServices.length > 0) {
            serviceUuids = new UUID[uuidServices.length];
            for (int i = 0; i < uuidServices.length; i++) {
                String uuid = uuidServices[i];
                // only entries with the five dash-separated UUID groups are parsed
                String[] tmpSegment = uuid.split("-");
                if (tmpSegment.length != 5) {
                    // A malformed entry leaves a null slot rather than shrinking the array:
                    // "1-2-3-4-5,abc" gives a UUID then null. An entry with five groups of non-hex
                    // text still makes UUID.fromString throw IllegalArgumentException.
                    serviceUuids[i] = null;
                } else {
                    serviceUuids[i] = UUID.fromString(uuidServices[i]);
                }
            }
        } else {
            serviceUuids = null;
        }

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceName(true, deviceNames)
                .setDeviceMac(deviceMac)
                .setAutoConnect(false)
                .setScanTimeOut(SCAN_TIMEOUT)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }
}
