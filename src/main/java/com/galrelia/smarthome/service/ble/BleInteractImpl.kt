/*
 * Forwards connection events from the BleManager singleton to a listener that can be swapped out.
 * connectDevice registers a BleGattCallback whose four handlers each pass their event to
 * mBleInteractServiceListener through a safe call, so once dispose clears the listener, later
 * events are dropped rather than delivered.
 */
package com.galrelia.smarthome.service.ble

import android.bluetooth.BluetoothGatt

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

class BleInteractImpl(var mBleInteractServiceListener: BleInteractServiceListener?) :
    BleInteractService {
    /**
     * Only detaches the listener; a connection already in progress is not cancelled, and its
     * callbacks still run but reach nothing.
     */
    override fun dispose() {
        mBleInteractServiceListener = null
    }

    override fun connectDevice(bleDevice: BleDevice?) {
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                mBleInteractServiceListener?.onStartConnect()
            }

            // Only the exception is forwarded; the failing device is not passed on to the
            // listener.
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                mBleInteractServiceListener?.onConnectFail(exception)
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                mBleInteractServiceListener?.onConnectSuccess(bleDevice, gatt, status)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                mBleInteractServiceListener?.onDisConnected(
                    isActiveDisConnected,
                    bleDevice,
                    gatt,
                    status
                )
            }
        })
    }

}
