/*
 * Event wrapping AutomationMqtt data; the no-argument constructor leaves data null until setData
 * is called.
 */
package com.galrelia.smarthome.service.event.automation;

import com.galrelia.smarthome.service.model.automation.AutomationMqtt;

public class MsgSyncAuto {
    private AutomationMqtt data;

    public MsgSyncAuto() {
    }

    public MsgSyncAuto(AutomationMqtt data) {
        this.data = data;
    }

    public AutomationMqtt getData() {
        return data;
    }

    public void setData(AutomationMqtt data) {
        this.data = data;
    }
}
