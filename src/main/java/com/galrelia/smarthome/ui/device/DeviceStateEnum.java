package com.galrelia.smarthome.ui.device;

/**
 * The status a device has before the server or MQTT reports one.
 */
public enum DeviceStateEnum {
    Off("off");

    private final String value;

    DeviceStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
