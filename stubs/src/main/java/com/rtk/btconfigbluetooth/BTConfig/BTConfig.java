// Stand-in for the Realtek Bluetooth Wi-Fi configuration SDK (com.rtk.btconfigbluetooth), a vendor SDK no registry serves: only what the app calls.
// A device, not rebuilt: no Realtek peripheral is in range, so no socket opens and the scans it
// reports hold no access points; the configuration state is kept as the app sets it.
package com.rtk.btconfigbluetooth.BTConfig;

import android.content.Context;
import android.os.Handler;
import com.rtk.btconfigbluetooth.ScanResults.ScanObj;
import java.util.ArrayList;
import java.util.List;

public class BTConfig {
    public static boolean wifi_list_ready;
    public static int check_HomeAP;
    public static byte[] Check_HomeAP_BSSID = new byte[6];
    public static int mHomeAP_encrypt;
    public static int mHomeAP_band;

    private final Handler uiHandler;
    private final OnBluetoothStateChange listener;
    private final BTBle btBle = new BTBle();
    private int state = -1;

    public interface OnBluetoothStateChange {
        void onStateChanged(int state);
    }

    public BTConfig(Handler uiHandler, Context context, OnBluetoothStateChange listener) {
        this.uiHandler = uiHandler;
        this.listener = listener;
    }

    public int getBTConfigState() { return state; }

    public void setBTConfigState(int state) { this.state = state; }

    public BTBle getBTBle() { return btBle; }

    /** The access points the peripheral saw on a band (0: 2.4 GHz, 1: 5 GHz): none without a peripheral. */
    public List<ScanObj> getWlanScanResults(int band) { return new ArrayList<>(); }

    public List<ScanObj> getExtendAPObjs() { return new ArrayList<>(); }

    public void disconnectBTSocket() {}

    public void closeBTSocket() {}
}
