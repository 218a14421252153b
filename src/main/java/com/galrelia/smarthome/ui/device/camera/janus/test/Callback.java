/*
 * Declares the listener a caller hands to VideoRoomTest; gateway messages and a WebSocket close
 * are forwarded through it.
 */
package com.galrelia.smarthome.ui.device.camera.janus.test;

import org.json.JSONObject;

public interface Callback {
    void attachPluginSuccess();

    void onMessage(JSONObject message);
    default void sessionPluginSuccess(){
    }

    /** The gateway's WebSocket closed without Destroy. */
    default void onWsClose() {
    }
}
