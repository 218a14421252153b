/*
 * Compares b with a, reversing Integer order, so an access point at -50 dBm sorts before one at
 * -70.
 */
package com.galrelia.smarthome.service.ble.rtk.config;

import com.rtk.btconfigbluetooth.ScanResults.ScanObj;

import java.util.Comparator;

/** Strongest signal first. */
public class ListSortByRssi implements Comparator<ScanObj> {
    @Override
    public int compare(ScanObj a, ScanObj b) {
        return Integer.compare(b.getRssi(), a.getRssi());
    }
}
