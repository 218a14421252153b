/*
 * A fragment whose dark-mode flag simply returns whatever isNightMode reports.
 */
package com.galrelia.smarthome.ui.device.addble;

import com.galrelia.smarthome.base.BaseFragment;

public class BleRtkFragment extends BaseFragment {
    @Override
    protected boolean getDarkMode() {
        return isNightMode();
    }
}
