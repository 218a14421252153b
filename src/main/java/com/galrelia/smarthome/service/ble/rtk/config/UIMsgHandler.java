package com.galrelia.smarthome.service.ble.rtk.config;

import android.os.Handler;
import android.os.Looper;

/** The main-thread handler that BTConfig reports to. */
public class UIMsgHandler extends Handler {
    public UIMsgHandler() {
        super(Looper.getMainLooper());
    }
}
