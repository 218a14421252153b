/*
 * Declares per-device GATT operations addressed by service and characteristic id, where notify,
 * read and write are empty defaults that implementers may override. Implementers must supply
 * dispose and two lookups that first resolve a service on the device, then a characteristic inside
 * it. The static helpers forward directly to the BleManager singleton.
 */
package com.galrelia.smarthome.service.ble.operate;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

public interface BleChannelService {
    default void notify(BleDevice bleDevice, String serviceId, String characteristicId){

    }

    default void read(BleDevice bleDevice, String serviceId, String characteristicId){

    }

    default void write(BleDevice bleDevice, String serviceId, String characteristicId, byte[] hexStringValue){

    }

    void dispose();

    BluetoothGattService getServiceWithId(BleDevice bleDevice, String serviceId);

    /**
     * This takes the service that getServiceWithId returns, so the two lookups run in that order.
     */
    BluetoothGattCharacteristic getCharactertisWithId(BluetoothGattService bluetoothGattService, String characteristicId);


    static void clearAllCharacterictis(BleDevice bleDevice){
        BleManager.getInstance().clearCharacterCallback(bleDevice);
    }

    static void stopNotify(BleDevice bleDevice, String blueToothServiceUUID, String characteristicUUID) {

        BleManager.getInstance().stopNotify(bleDevice, blueToothServiceUUID, characteristicUUID);

    }
}
