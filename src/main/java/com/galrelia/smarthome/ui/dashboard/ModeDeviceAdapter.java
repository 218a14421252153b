/*
 * Reuses DeviceListAdapter unchanged, only forwarding the context to its constructor.
 */
package com.galrelia.smarthome.ui.dashboard;

import android.content.Context;

import com.galrelia.smarthome.ui.device.DeviceListAdapter;

public class ModeDeviceAdapter extends DeviceListAdapter {
    public ModeDeviceAdapter(Context context) {
        super(context);
    }
}
