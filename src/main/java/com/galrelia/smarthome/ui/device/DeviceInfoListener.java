/*
 * A single callback signalling that a device's details have changed.
 */
package com.galrelia.smarthome.ui.device;

public interface DeviceInfoListener {
    void onChangeDevice();
}
