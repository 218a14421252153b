/*
 * Contract for connecting to and releasing a BLE device; disconnectDevice goes straight to the
 * shared FastBle manager.
 */
package com.galrelia.smarthome.service.ble;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

public interface BleInteractService {

    static void disconnectDevice(BleDevice bleDevice) {
        BleManager.getInstance().disconnect(bleDevice);
    }

    void connectDevice(BleDevice bleDevice);

    void dispose();

}
