/*
 * Callbacks for the outcome of adding a device to SiteWhere; the Wi-Fi success hook is optional
 * and defaults to a no-op.
 */
package com.galrelia.smarthome.service.adddevice;

import com.galrelia.smarthome.service.model.device.DeviceEntity;

public interface AddDeviceSiteWhereListener {
    void onDeviceAddSwSuccess();

    void onDeviceAddSwFailed(String msg);
    default void onDeviceWifiAddSuccess(DeviceEntity device){ }
}
