package com.galrelia.smarthome.service.ble.rtk;

/**
 * Tells where the device stands from the signal it gets from the access point.
 */
public class Rssi2Position {
    /**
     * The RSSI comes shifted by 100 (-60 dBm is 40). Returns 0 when the device is near (at or
     * above high), 2 when it is far (at or below low), 1 in between, and -1 for no reading.
     */
    public int getRssiRangeIndex(byte rssi, int high, int low) {
        if (rssi <= 0) return -1;
        if (rssi >= high) return 0;
        if (rssi <= low) return 2;
        return 1;
    }
}
