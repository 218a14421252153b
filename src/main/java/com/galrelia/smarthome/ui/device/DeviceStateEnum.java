package com.galrelia.smarthome.ui.device;

/**
 * The status a device has before the server or MQTT reports one (DeviceUtils.DEVICE_OFF).
 */
public enum DeviceStateEnum {
    Off(DeviceUtils.DEVICE_OFF);

    private final String value;

    DeviceStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
