/*
 * Runs a scan through the BleManager singleton and passes its start, per-device and finish events
 * to a listener. Once dispose clears that listener, any further callbacks fall through the safe
 * calls.
 */
package com.galrelia.smarthome.service.ble

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice

class BleScanImpl(var mScanServiceListener: BleScanServiceListener?) : BleScanService {
    /**
     * Detaches the listener and cancels the scan, so scan results delivered after disposal are
     * discarded instead of forwarded.
     */
    override fun dispose() {
        mScanServiceListener = null
        BleSystemManager.cancelScan()
    }

    override fun scanDevice() {
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
                mScanServiceListener?.onScanFinished(scanResultList)
            }

            override fun onScanning(bleDevice: BleDevice) {
                mScanServiceListener?.onScanning(bleDevice)
            }

            override fun onScanStarted(success: Boolean) {
                // A scan that fails to start is reported as an immediately finished scan with an
                // empty list, so the listener still gets one end signal and never receives
                // onScanStarted.
                if (success) {
                    mScanServiceListener?.onScanStarted()
                } else {
                    mScanServiceListener?.onScanFinished(mutableListOf())
                }
            }

        })
    }

}
