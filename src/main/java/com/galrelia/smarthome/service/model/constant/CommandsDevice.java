/*
 * String constants for device commands and device states. Their case varies: ON, OFF and UP are
 * upper case, while start, stop, clean and dock are lower case.
 */
package com.galrelia.smarthome.service.model.constant;

public class CommandsDevice {

    public static final String DOWN = "DOWN";
    public static final String UP = "UP";
    public static final String UNKNOWN = "UNKNOWN";

    public static final String OFF = "OFF";
    public static final String ON = "ON";

    /**
     * Lower-case values; a case-sensitive comparison with "START" will not match.
     */
    public static final String START = "start";
    public static final String STOP = "stop";

    public static final String CLEAN = "clean";
    public static final String DOCK = "dock";

    /**
     * Contains a space, unlike the POWER state below it.
     */
    public static final String POWER_ON = "POWER ON";
    public static final String POWER_OFF = "POWER OFF";

    public static final String ONLINE = "ONLINE";
    public static final String OFFLINE = "OFFLINE";
    public static final String NONE = "NONE";
    public static final String REFRESH = "REFRESH";
    public static final String FIRMWARE_UPDATING = "FIRMWARE_UPDATING";
    public static final String POWER = "POWER";

    /**
     * Curtain states are numeric strings rather than ON or OFF.
     */
    public static final String CURTAIN_ON = "100";
    public static final String CURTAIN_OFF = "0";

    public static final String IN_DOOR = "indoor";
    public static final String OUT_DOOR = "outdoor";

    //xiaomi_robot
    public static final String XIAOMI_CLEAN_START = "app_start";
    public static final String XIAOMI_CLEAN_PAUSE = "app_pause";
    public static final String XIAOMI_CLEAN_DOCK = "app_charge";

    public static final String GONE = "GONE";

    public static final String UNINITIALIZED = "UNINITIALIZED"; //Chưa khởi tạo
    public static final String HANDLER_INITIALIZING_ERROR = "HANDLER_INITIALIZING_ERROR"; //Lỗi khi init
    public static final String INITIALIZING = "INITIALIZING"; //Đang init
}
