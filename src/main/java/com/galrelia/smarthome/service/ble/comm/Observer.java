/*
 * Single callback, disConnected, through which an observer receives a BleDevice.
 */
package com.galrelia.smarthome.service.ble.comm;

import com.clj.fastble.data.BleDevice;

public interface Observer {
     void disConnected(BleDevice bleDevice);
}
