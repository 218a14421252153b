package com.galrelia.smarthome.service.ble.rtk.config;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rtk.btconfigbluetooth.BTConfig.BTConfig;
import com.galrelia.smarthome.utils.LogUtils;

/**
 * The thread that talks to the device over Bluetooth: the commands of Cmd4BTConfigThread arrive
 * on its handler in the order they were sent.
 */
public class BTConfigThread extends HandlerThread {
    public BTConfig hBTConfig;
    private Handler mHandler;

    public BTConfigThread(String name) {
        super(name);
    }

    /** Waits for the thread's looper, so call it after start(). */
    public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (hBTConfig == null) return;
                    LogUtils.d("BTConfig command " + msg.what + " in state " + hBTConfig.getBTConfigState());
                    switch (msg.what) {
                        case 1: hBTConfig.scanBT(); break;
                        case Cmd4BTConfigThread.CMD_CONNECT_BT: hBTConfig.connectBT((String) msg.obj); break;
                        case Cmd4BTConfigThread.CMD_SERVER_INFO: hBTConfig.sendServerInfo((byte[]) msg.obj); break;
                        case Cmd4BTConfigThread.CMD_AP_PROFILE: hBTConfig.sendAPProfile((byte[]) msg.obj); break;
                    }
                }
            };
        }
        return mHandler;
    }
}
