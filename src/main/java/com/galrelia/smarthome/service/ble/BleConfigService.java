/*
 * Contract for configuring BLE, plus static helpers on the FastBle singleton; shutdown disconnects
 * every device before destroying the manager.
 */
package com.galrelia.smarthome.service.ble;

import android.app.Application;

import com.clj.fastble.BleManager;

public interface BleConfigService {

    static boolean isDeviceSupport() {
        return BleManager.getInstance().isSupportBle();
    }

    static void shutdown() {
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    void initBle(Application application);

    void configBle();

    void configRuleScan(String uuids, String deviceName, String deviceAddress);

}
