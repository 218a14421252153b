/*
 * Device-added event with a success flag, an optional device type and a tab-change flag. Each
 * constructor sets only some fields, and the rest keep their defaults.
 */
package com.galrelia.smarthome.service.event.device;

public class MsgAddDevice {
    private boolean isAdded = false;
    /**
     * Stays true unless the (boolean, boolean) constructor or setChangeTab turns it off.
     */
    private boolean isChangeTab = true;
    /**
     * Null unless the (boolean, String) constructor or setDeviceType supplies it.
     */
    private String deviceType;

    public MsgAddDevice(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public MsgAddDevice(boolean isAdded, String deviceType) {
        this.isAdded = isAdded;
        this.deviceType = deviceType;
    }

    public MsgAddDevice(boolean isAdded, boolean isChangeTab) {
        this.isAdded = isAdded;
        this.isChangeTab = isChangeTab;
    }

    public boolean isChangeTab() {
        return isChangeTab;
    }

    public void setChangeTab(boolean changeTab) {
        isChangeTab = changeTab;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
