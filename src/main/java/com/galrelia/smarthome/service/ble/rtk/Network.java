/*
 * Holds the system WifiManager, which WifiInit fetches; until WifiInit runs, opening and scanning
 * do nothing.
 */
package com.galrelia.smarthome.service.ble.rtk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi: turns it on, scans, and returns the access points seen.
 */
public class Network {
    private WifiManager mWifiManager;

    public void WifiInit(Context context) {
        // Fetched through the application context, not the caller's own.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void WifiOpen() {
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void WifiStartScan() {
        if (mWifiManager != null) {
            mWifiManager.startScan();
        }
    }

    /** Null before WifiInit. */
    public List<ScanResult> WifiGetScanResults() {
        // Gives the system's latest scan results, without waiting for one started by
        // WifiStartScan.
        return mWifiManager == null ? null : mWifiManager.getScanResults();
    }
}
