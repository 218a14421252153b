package com.galrelia.smarthome.service.ble.rtk.config;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity;
import com.rtk.btconfigbluetooth.BTConfig.BTConfig;
import com.rtk.btconfigbluetooth.ScanResults.ScanObj;

import java.util.List;

/** The main-thread handler that BTConfig reports to; it hands each report to the configuration screen. */
public class UIMsgHandler extends Handler {
    public UIMsgHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        BleVersion3Activity activity = (BleVersion3Activity) BleVersion3Activity.getAppContext();
        if (activity == null || activity.isFinishing()) return;
        switch (msg.what) {
            case BTConfig.MSG_BT_SCAN:
                activity.stopWaiting();
                activity.updateBTScanUI((List<ScanObj>) msg.obj);
                break;
            case BTConfig.MSG_BT_CONNECTED:
                activity.stopWaiting();
                activity.BTconnectOK();
                activity.showHomeAP_Dialog();
                break;
            case BTConfig.MSG_AP_STATUS:
                // The device's answer to the profile sent: updateExtendedAPInfoUI reads it once the ACK is in.
                BleVersion3Activity.mWaitForConnectACK = false;
                BleVersion3Activity.mWaitForConnectACK_2 = true;
                activity.updateExtendedAPInfoUI();
                break;
        }
    }
}
