package com.galrelia.smarthome.service.ble.rtk.config;

import com.rtk.btconfigbluetooth.BTConfig.BTConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the Bluetooth link to the device once a second while the configuration screen runs.
 * The device answers through Bluetooth, so it counts as not responding while the phone's
 * Bluetooth is off. The bands stay enabled (1) unless the device reports otherwise.
 */
public class BTConfigStateTimer {
    public int wlan2GEnabled = 1;
    public int wlan5GEnabled = 1;
    public boolean mRepeaterRedetect = false;
    public boolean mIsNoResponse = false;

    private Timer mTimer;

    public void startCheckStatusTimer(final BTConfig btConfig) {
        stopCheckStatusTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mIsNoResponse = btConfig.getBTBle().getBTAdapterStatus() != 1;
            }
        }, 0, 1000);
    }

    public void stopCheckStatusTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
