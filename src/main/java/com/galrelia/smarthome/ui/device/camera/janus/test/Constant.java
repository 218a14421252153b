package com.galrelia.smarthome.ui.device.camera.janus.test;

public class Constant {
    /**
     * Copied into each VideoRoomTest when it is built, so a later reassignment only reaches new
     * instances.
     */
    public static String JANUS_URI = "wss://signaling.example/janus-ws";
    public static String ROOM_DEFAULT = null;
}
