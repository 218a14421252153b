/*
 * Smart-config operations: set up from a SmartConfigInfo, start a scan, and cancel every running
 * task.
 */
package com.galrelia.smarthome.service.smartconfig;

import com.galrelia.smarthome.service.model.others.SmartConfigInfo;

public interface SmartConfigService {
    void initSmartConfig(SmartConfigInfo smartConfigInfo);
    void startScan();
    void cancelAllTask();
}
