/*
 * Holds one process-wide MqttConfigModel behind a lazily created singleton. The model starts as a
 * placeholder built from empty values and stays that way until setConfig replaces it.
 */
package com.galrelia.smarthome.service.adddevice;

import com.galrelia.smarthome.service.model.others.MqttConfigModel;

public class MqttConfigService {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MqttConfigService instance;
    private MqttConfigModel config = new MqttConfigModel("", false, new String[0]);

    private MqttConfigService() {
    }

    public static MqttConfigService getInstance() {
        if (instance == null) {
            synchronized (MqttConfigService.class) {
                if (instance == null) {
                    instance = new MqttConfigService();
                }
            }
        }
        return instance;
    }

    public MqttConfigModel getConfig() {
        return config;
    }

    public void setConfig(MqttConfigModel config) {
        this.config = config;
    }
}
