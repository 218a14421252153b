// Stand-in for the Realtek Bluetooth Wi-Fi configuration SDK (com.rtk.btconfigbluetooth), a vendor SDK no registry serves: only what the app calls.
package com.rtk.btconfigbluetooth.BTConfig;

import android.bluetooth.BluetoothAdapter;

/** The phone's Bluetooth side of the configuration. */
public class BTBle {
    /** 1 when Bluetooth is on, 0 when off, -1 when the phone has none. */
    public int getBTAdapterStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return -1;
        return adapter.isEnabled() ? 1 : 0;
    }

    public void cancelBTScan() {}
}
