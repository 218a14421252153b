/*
 * Coordinates BLE work by holding one configuration service plus optional scan, connection and
 * read/write services, and delegating instance calls to them. The constructor creates a scan,
 * connection or channel service only for each listener supplied, so a caller who wants those
 * results must pass the matching listener. The companion's static helpers go straight to the
 * BleManager singleton or to companion-level functions of the service types, and need no instance.
 * dispose tears the services down, after which the instance ignores most calls and throws on
 * channel calls.
 */
package com.galrelia.smarthome.service.ble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.data.BleDevice
import com.galrelia.smarthome.service.ble.operate.BleChannelImpl
import com.galrelia.smarthome.service.ble.operate.BleChannelService
import com.galrelia.smarthome.service.ble.operate.ReadWriteListener
import com.galrelia.smarthome.utils.LogUtils

/**
 * Class manages the BLE system which contains:
 * 1. scan BLE devices.
 * 2. interact with BLE devices which is connection, disconnection.
 * 3. communicate in channel of service, characteristic,notify
 * 4. configure the rule scan
 */
class BleSystemManager(
    mBleScanListener: BleScanServiceListener? = null,
    mBleInteractListener: BleInteractServiceListener? = null,
    mReadWriteListener: ReadWriteListener? = null
) {
    companion object {
        private const val TAG = "BleManager"

        fun isDeviceSupport(): Boolean {
            return BleConfigService.isDeviceSupport()
        }

        fun shutdown() {
           BleConfigService.shutdown()
        }

        fun blueToothEnable(): Boolean {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A device with no Bluetooth adapter returns null here, which is read as disabled.
            return bluetoothAdapter?.isEnabled ?: false
        }

        fun enableBluetooth() {
            BleManager.getInstance().enableBluetooth()
        }

        fun disableBluetooth() {
            BleManager.getInstance().disableBluetooth()
        }

        const val REQUEST_CODE_OPEN_GPS = 1
        const val REQUEST_CODE_PERMISSION_LOCATION = 2
        fun isConnectedDevice(device: BleDevice?): Boolean {
            // A null device counts as not connected, without querying BleManager.
            device ?: return false
            return BleManager.getInstance().isConnected(device)
        }

        fun disconnectDevice(bleDevice: BleDevice) {
            BleInteractService.disconnectDevice(bleDevice)
        }

        fun clearAllCharacter(bleDevice: BleDevice) {
            BleChannelService.clearAllCharacterictis(bleDevice)
        }

        fun stopNotify(device: BleDevice, serviceUuid: String, charUuid: String) {
            BleChannelService.stopNotify(device, serviceUuid, charUuid)
        }

        fun setMtu(device: BleDevice, mtu: Int, callback: BleMtuChangedCallback) {
            BleManager.getInstance().setMtu(device, mtu, callback)
        }

        fun cancelScan() {
            // A NullPointerException from cancelScan is logged instead of thrown, so
            // BleScanImpl.dispose still completes.
            try {
                BleManager.getInstance().cancelScan()
            } catch (npe: NullPointerException) {
                LogUtils.e(npe.message)
            }
        }
    }

    /**
     * Created eagerly whatever listeners are given, unlike the three services below, which stay
     * null when their listener is absent.
     */
    private var mConfigService: BleConfigService? = BleConfigImpl()
    private var mScanService: BleScanService? = null
    private var mInteractService: BleInteractService? = null
    private var mChannelService: BleChannelService? = null

    init {
        mScanService = mBleScanListener?.let { BleScanImpl(it) }
        mInteractService = mBleInteractListener?.let { BleInteractImpl(it) }
        mChannelService = mReadWriteListener?.let { BleChannelImpl(it) }
    }

    fun initConfig(application: Application) {
        mConfigService?.initBle(application)
        // Initialization with the application runs before configBle, and both are skipped once
        // dispose has cleared the config service.
        mConfigService?.configBle()
    }

    fun initRule(uuid: String, name: String, mac: String) {
        mConfigService?.configRuleScan(uuid, name, mac)
    }

    fun scanDevice() {
        mScanService?.scanDevice()
    }

    fun connectDevice(device: BleDevice) {
        mInteractService?.connectDevice(device)
    }


    /**
     * Like the other channel methods, this throws NullPointerException if no ReadWriteListener was
     * given or dispose has run, whereas scan and connect calls are silently ignored in that state.
     */
    @Throws(NullPointerException::class)
    fun getServiceWithUuid(
        device: BleDevice,
        uuid: String
    ): BluetoothGattService {
        return mChannelService!!.getServiceWithId(device, uuid)
    }

    fun getCharactertisWithId(
        blueGatt: BluetoothGattService,
        uuid: String,
    ): BluetoothGattCharacteristic {
        return mChannelService!!.getCharactertisWithId(blueGatt, uuid)
    }

    fun readData(device: BleDevice, serviceUuid: String, charUuid: String) {
        mChannelService!!.read(device, serviceUuid, charUuid)
    }


    fun writeData(device: BleDevice, serviceUuid: String, charUuid: String, data: ByteArray) {
        mChannelService!!.write(device, serviceUuid, charUuid, data)
    }


    fun notify(device: BleDevice, serviceUuid: String, charUuid: String) {
        mChannelService!!.notify(device, serviceUuid, charUuid)
    }


    /**
     * Each service is disposed before its reference is dropped, so a scan service detaches its
     * listener and cancels scanning while it can still be reached.
     */
    fun dispose() {
        mScanService?.dispose()
        mInteractService?.dispose()
        mChannelService?.dispose()
        mConfigService = null
        mScanService = null
        mInteractService = null
        mChannelService = null
    }

}
