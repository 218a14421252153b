/*
 * Scan callbacks: start, one found device per onScanning call, and the collected list on finish.
 */
package com.galrelia.smarthome.service.ble;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface BleScanServiceListener {

    void onScanStarted();

    void onScanning(BleDevice result);

    void onScanFinished(List<BleDevice> scanResultList);

}
