// Stand-in for the Realtek Bluetooth Wi-Fi configuration SDK (com.rtk.btconfigbluetooth), a vendor SDK no registry serves: only what the app calls.
// A device, not rebuilt: no Realtek peripheral is in range unless a run put a plug there (inRange); then a
// scan reports it to the app's handler, a connection to it reports the phone's access point as the plug sees
// it (mHomeAP_encrypt, mHomeAP_band), the server info and Wi-Fi profile are written to it, and the plug's
// answer to the profile comes back as the extended AP info. The configuration state is kept as the app sets it.
package com.rtk.btconfigbluetooth.BTConfig;

import android.content.Context;
import android.os.Handler;
import com.galrelia.smarthome.stubs.ble.SmartPlug;
import com.rtk.btconfigbluetooth.ScanResults.ScanObj;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private SmartPlug connected;
    private List<ScanObj> extendAPObjs = new ArrayList<>();

    /** What the SDK reports to the app's handler: plugs found, a plug connected, its answer to a Wi-Fi profile. */
    public static final int MSG_BT_SCAN = 1, MSG_BT_CONNECTED = 2, MSG_AP_STATUS = 3;
    private static final Map<String, SmartPlug> inRange = new LinkedHashMap<>();

    /** A plug within reach; null takes the one with this MAC away. */
    public static synchronized void inRange(String mac, SmartPlug plug) {
        if (plug == null) inRange.remove(mac); else inRange.put(mac, plug);
    }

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

    public List<ScanObj> getExtendAPObjs() { return extendAPObjs; }

    /** Reports the plugs in range, when there are any. */
    public void scanBT() {
        List<ScanObj> found = new ArrayList<>();
        synchronized (BTConfig.class) {
            for (SmartPlug plug : inRange.values()) found.add(new ScanObj(plug.name, plug.mac, -50, (byte) 0, (byte) 0, (byte) 0));
        }
        if (!found.isEmpty()) uiHandler.obtainMessage(MSG_BT_SCAN, found).sendToTarget();
    }

    /** Connects to the plug with this MAC, if it is in range, and reports the phone's access point as it sees it. */
    public void connectBT(String mac) {
        synchronized (BTConfig.class) {
            connected = inRange.get(mac);
        }
        if (connected == null) return;
        boolean near = check_HomeAP == 1 && connected.near(Check_HomeAP_BSSID);
        mHomeAP_encrypt = near ? connected.encryption() : 0;
        mHomeAP_band = 0;
        uiHandler.obtainMessage(MSG_BT_CONNECTED).sendToTarget();
    }

    public void sendServerInfo(byte[] data) {
        if (connected != null) connected.serverInfo(data);
    }

    /** Hands the plug the Wi-Fi profile and reports its answer as the extended AP info. */
    public void sendAPProfile(byte[] profile) {
        if (connected == null) return;
        byte status = connected.join(profile);
        String bssid = String.format("%02x:%02x:%02x:%02x:%02x:%02x", profile[34], profile[35], profile[36], profile[37], profile[38], profile[39]);
        ScanObj ap = new ScanObj(new String(profile, 2, 32).trim(), bssid, -50, profile[1], profile[0], (byte) 1);
        ap.setStatus((byte) 1, status);
        List<ScanObj> list = new ArrayList<>();
        list.add(ap);
        extendAPObjs = list;
        uiHandler.obtainMessage(MSG_AP_STATUS).sendToTarget();
    }

    public void disconnectBTSocket() { connected = null; }

    public void closeBTSocket() { connected = null; }
}
