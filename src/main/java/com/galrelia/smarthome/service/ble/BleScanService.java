/*
 * Contract for starting a BLE device scan and releasing its resources.
 */
package com.galrelia.smarthome.service.ble;

public interface BleScanService {

    void scanDevice();

    void dispose();

}
