package com.galrelia.smarthome.service.model.device.ble;

/**
 * The MQTT account a device reconnects with after its Wi-Fi is set up over BLE.
 */
public class UserReconnectBle {
    private String user;
    private String pw;

    public UserReconnectBle() {
    }

    public UserReconnectBle(String user, String pw) {
        this.user = user;
        this.pw = pw;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }
}
