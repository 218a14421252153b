/*
 * Callbacks for BLE connection events: start, failure with its BleException, success with the GATT
 * handle and status, and disconnection flagged as active or not.
 */
package com.galrelia.smarthome.service.ble;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public interface BleInteractServiceListener {

    void onStartConnect();

    void onConnectFail(BleException exception);

    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

}
