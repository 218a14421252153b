/*
 * Device-deletion event with a success flag and optional type and device tokens. The three
 * constructors fill in progressively more fields and leave the rest null.
 */
package com.galrelia.smarthome.service.event.device;

public class MsgDeleteDevice {
    private boolean isSuccess;
    /**
     * Null when the event is built with the one-argument constructor.
     */
    private String deviceTypeToken;
    /**
     * Set only by the three-argument constructor or setDeviceToken; otherwise null.
     */
    private String deviceToken;

    public MsgDeleteDevice(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public MsgDeleteDevice(boolean isSuccess, String deviceTypeToken) {
        this.isSuccess = isSuccess;
        this.deviceTypeToken = deviceTypeToken;
    }

    public MsgDeleteDevice(boolean isSuccess, String deviceTypeToken, String deviceToken) {
        this.isSuccess = isSuccess;
        this.deviceTypeToken = deviceTypeToken;
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getDeviceTypeToken() {
        return deviceTypeToken;
    }

    public void setDeviceTypeToken(String deviceTypeToken) {
        this.deviceTypeToken = deviceTypeToken;
    }
}
