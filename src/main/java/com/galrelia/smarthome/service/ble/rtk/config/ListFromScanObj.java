package com.galrelia.smarthome.service.ble.rtk.config;

import com.galrelia.smarthome.R;
import com.rtk.btconfigbluetooth.ScanResults.ScanObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns scan results into the rows of the configuration screen's lists (ListBaseAdapter).
 */
public class ListFromScanObj {
    public static final String KEY_NAME = "name";
    public static final String KEY_MAC = "mac";
    public static final String KEY_STRENGTH = "strength";
    public static final String KEY_ENCRYPT = "encrypt";

    /** One row per scan object, for a list of the given type (2 Wi-Fi list, 3 the chosen access point). */
    public List<HashMap<String, Object>> getArrayList(List<ScanObj> scanObjs, int type) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        for (ScanObj obj : scanObjs) {
            HashMap<String, Object> row = new HashMap<>();
            row.put(KEY_NAME, obj.getSSID());
            row.put(KEY_MAC, obj.getMac());
            row.put(KEY_STRENGTH, getStrengthDrawable(parseWifiStrength(obj.getRssi())));
            row.put(KEY_ENCRYPT, obj.getEncrpytType());
            rows.add(row);
        }
        return rows;
    }

    /** 0 (weakest) to 3 (strongest) from the RSSI in dBm. */
    public byte parseWifiStrength(int rssi) {
        if (rssi >= -55) return 3;
        if (rssi >= -67) return 2;
        if (rssi >= -80) return 1;
        return 0;
    }

    public int getStrengthDrawable(byte strength) {
        return strength >= 2 ? R.drawable.wifi_signal_strong : R.drawable.wifi_signal_weak;
    }
}
