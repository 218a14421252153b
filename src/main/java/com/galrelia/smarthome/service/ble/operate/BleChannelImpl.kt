/*
 * Wraps the FastBle BleManager singleton to find GATT services and characteristics by UUID text
 * and to run read, write and notify operations on a device. Each result is forwarded to one
 * ReadWriteListener held in a mutable field. Callbacks read that field at the moment they fire, so
 * once dispose clears it, any results that arrive later are dropped. Both lookups walk the
 * device's current BluetoothGatt lists and stop at the first match.
 */
package com.galrelia.smarthome.service.ble.operate

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.galrelia.smarthome.utils.LogUtils

/**
 *  The implementation class for BLE operation.
 */
class BleChannelImpl(var mReadWriteListener: ReadWriteListener?) : BleChannelService {

    /**
     * Returns the first service on the device's GATT connection whose UUID string contains the
     * given text. If there is no GATT, no services or no match, particularService stays null and
     * the final !! throws a NullPointerException.
     */
    override fun getServiceWithId(device: BleDevice?, uuid: String?): BluetoothGattService {
        var particularService: BluetoothGattService? = null
        val bluetoothGatt = BleManager.getInstance().getBluetoothGatt(device)
        val services = bluetoothGatt?.services
        services?.let {
            for (blGattService in it) {
                val serviceUuid = blGattService.uuid.toString()
                // The test is containment, not equality, so "fff0" matches
                // "0000fff0-0000-1000-8000-00805f9b34fb". UUID.toString gives lowercase hex, so an
                // uppercase query such as "FFF0" finds nothing.
                if (serviceUuid.contains(uuid!!)) {
                    particularService = blGattService
                    break
                }
            }
        }
        return particularService!!
    }

    /**
     * Uses the same first-match containment search over one service's characteristics. A null
     * service, or no match, leaves characteristicOut null, and either return then throws through
     * !!.
     */
    override fun getCharactertisWithId(blueGattService: BluetoothGattService?, uuid: String?): BluetoothGattCharacteristic {

        var characteristicOut: BluetoothGattCharacteristic? = null
        val characteristics = blueGattService?.characteristics
        if (characteristics != null) {
            for (character in characteristics) {
                val strCharUuid = character.uuid.toString()
                if (strCharUuid.contains(uuid!!)) {
                    characteristicOut = character
                    break
                }

            }
            return characteristicOut!!
        }
        return characteristicOut!!
    }

    override fun read(device: BleDevice?, serviceUuid: String?, charUuid: String?) {
        BleManager.getInstance().read(
                device, serviceUuid, charUuid,
                object : BleReadCallback() {

                    override fun onReadSuccess(data: ByteArray?) {
                        mReadWriteListener?.onReadSuccess(data)
                    }

                    // The failure is logged before it is passed on. A null exception is logged
                    // with an empty description.
                    override fun onReadFailure(exception: BleException?) {
                        LogUtils.e("Read Char Fail: " + (exception?.description ?: ""))
                        mReadWriteListener?.onReadFailure(exception)
                    }
                })
    }

    /**
     * The result arrives asynchronously through the callback. The false argument is
     * BleManager.write's split flag, so the data is handed over without being cut into packets.
     */
    override fun write(device: BleDevice?, serviceUuid: String?, charUuid: String?, data: ByteArray?) {
        BleManager.getInstance().write(
                device,
                serviceUuid,
                charUuid,
                data,
                false,
                object : BleWriteCallback() {

                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        mReadWriteListener?.onWriteSuccess(current, total, justWrite)
                    }

                    override fun onWriteFailure(exception: BleException?) {
                        mReadWriteListener?.onWriteFailure(exception)
                    }
                })
    }

    override fun notify(device: BleDevice?, serviceUuid: String?, charUuid: String?) {
        BleManager.getInstance().notify(
                device,
                serviceUuid,
                charUuid,
                object : BleNotifyCallback() {

                    override fun onNotifySuccess() {
                        mReadWriteListener?.onNotifySuccess()
                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        mReadWriteListener?.onNotifyFailure(exception)
                    }

                    // The !! means a null data array throws here instead of reaching the listener.
                    override fun onCharacteristicChanged(data: ByteArray?) {
                        mReadWriteListener?.onCharacteristicChanged(data!!)
                    }
                })
    }

    /**
     * This only detaches the listener. Operations already queued in BleManager still complete, but
     * their callbacks no longer forward anything.
     */
    override fun dispose() {
        mReadWriteListener = null
    }


}
