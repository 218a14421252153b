package com.galrelia.smarthome.ui.device.camera.janus.test;

public class Constant {
    /** The Janus gateway's address is a setting (system property), so that runs and tests can point it at this machine. */
    public static final String JANUS_URI_PROPERTY = "smarthome.janus.uri";
    /**
     * Copied into each VideoRoomTest when it is built, so a later reassignment only reaches new
     * instances.
     */
    public static String JANUS_URI = System.getProperty(JANUS_URI_PROPERTY, "wss://signaling.example/janus-ws");
    public static String ROOM_DEFAULT = null;
}
