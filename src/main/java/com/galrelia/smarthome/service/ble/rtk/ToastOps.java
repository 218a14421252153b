package com.galrelia.smarthome.service.ble.rtk;

import android.widget.Toast;

import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity;

/**
 * Toasts of the Bluetooth Wi-Fi configuration screen.
 */
public class ToastOps {
    public static Toast getToast(String text) {
        return Toast.makeText(BleVersion3Activity.getAppContext(), text, Toast.LENGTH_SHORT);
    }
}
