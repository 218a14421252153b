package com.galrelia.smarthome.service.ble.rtk;

/**
 * Switches and preference keys of the Bluetooth Wi-Fi configuration screen (BleVersion3Activity).
 */
public class GlobalConfig {
    /** Saves the Wi-Fi password under the access point's MAC and offers it again. */
    public static final boolean CONFIG_SAVE_AP_PWD = true;
    /** Saves the last configured access points (AP1..AP3). */
    public static final boolean CONFIG_SAVE_AP_PROFILE = true;
    /** Saves the last connected Bluetooth peripheral. */
    public static final boolean CONFIG_SAVE_BT_PROFILE = true;
    /** Shows only peripherals whose name contains the saved filter name. */
    public static final boolean CONFIG_FILTER_BT = false;
    /** Tells "waiting for the device to come online" apart from "disconnected". */
    public static final boolean CONFIG_OFFLINE_DECTECTION = true;
    /** Asks the user to move the device when its signal to the access point is out of range. */
    public static final boolean CONFIG_POSITION_DECTECTION = false;

    public static final String KEY_PREVIOUSE_BT_NAME = "previous_bt_name";
    public static final String KEY_PREVIOUSE_BT_MAC = "previous_bt_mac";
    public static final String DEFAULT_PREVIOUSE_BT_NAME = "";
    public static final String DEFAULT_PREVIOUSE_BT_MAC = "";
    public static final String KEY_FILTER_BT_NAME = "filter_bt_name";
    public static final String DEFAULT_FILTER_BT_NAME = "";
    /** RSSI bounds, shifted by 100 like the value compared with them (-40 dBm is 60). */
    public static final String KEY_HIGH_RSSI = "high_rssi";
    public static final int DEFAULT_HIGH_RSSI = 60;
    public static final String KEY_LOW_RSSI = "low_rssi";
    public static final int DEFAULT_LOW_RSSI = 30;
}
