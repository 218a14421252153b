/*
 * Display entry for one device type. It holds an id kept by BaseModel, two int values for
 * background colour and resource, an optional DeviceProperty category and a name, all stored as
 * given with no lookup or validation.
 */
package com.galrelia.smarthome.service.model;

public class DeviceTypeInfo extends BaseModel {

    private int colorBg;
    private int resId;
    private DeviceProperty deviceProperty;
    private String deviceName;

    public DeviceTypeInfo(int id, int colorBg, int resId, DeviceProperty deviceProperty, String deviceName) {
        super(id);
        this.colorBg = colorBg;
        this.resId = resId;
        this.deviceProperty = deviceProperty;
        this.deviceName = deviceName;
    }

    /**
     * Leaves deviceProperty null, so callers of getDeviceProperty must handle a missing category.
     */
    public DeviceTypeInfo(int id, int colorBg, int resId, String deviceName) {
        super(id);
        this.colorBg = colorBg;
        this.resId = resId;
        this.deviceName = deviceName;
    }

    public int getColorBg() {
        return colorBg;
    }

    public void setColorBg(int colorBg) {
        this.colorBg = colorBg;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public DeviceProperty getDeviceProperty() {
        return deviceProperty;
    }

    public void setDeviceProperty(DeviceProperty deviceProperty) {
        this.deviceProperty = deviceProperty;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
