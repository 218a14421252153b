/*
 * Receives results of BLE write, read and notify operations; every callback has an empty default
 * body, so implementers override only the events they need.
 */
package com.galrelia.smarthome.service.ble.operate;

import com.clj.fastble.exception.BleException;

public interface ReadWriteListener {

    default void onWriteSuccess(int current, int total, byte[] justWrite){

    }

    default void onWriteFailure(BleException exception){

    }

    default void onReadSuccess(byte[] data){

    }

    default void onReadFailure(BleException exception){

    }

    default void onCharacteristicChanged(byte[] data){

    }

    default void onNotifySuccess(){

    }

    default void onNotifyFailure(BleException exception){

    }
}
