/*
 * Callbacks a smart-config run reports: success with all results, failure, each connected device,
 * or cancellation.
 */
package com.galrelia.smarthome.service.smartconfig;

import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.List;

public interface SmartConfigListener {
    void onConfigSuccess(List<IEsptouchResult> result);
    void onFailed();
    void onDeviceConnected(IEsptouchResult result);
    void onCancelTask();
}
