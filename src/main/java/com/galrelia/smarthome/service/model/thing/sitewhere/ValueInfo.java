package com.galrelia.smarthome.service.model.thing.sitewhere;

import com.galrelia.smarthome.service.model.thing.openhab.SensorInfo;

import java.util.List;

/**
 * The states of all devices of a home, as a refresh-all message carries them.
 */
public class ValueInfo {
    private List<SensorInfo> status;

    public List<SensorInfo> getStatus() {
        return status;
    }

    public void setStatus(List<SensorInfo> status) {
        this.status = status;
    }
}
