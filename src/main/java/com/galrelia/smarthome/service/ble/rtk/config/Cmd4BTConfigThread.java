package com.galrelia.smarthome.service.ble.rtk.config;

import android.os.Handler;
import android.os.Message;

/**
 * Posts commands to BTConfigThread's handler: a common command by its number, or one carrying
 * the peripheral's MAC, the server info or the Wi-Fi profile as its obj.
 */
public class Cmd4BTConfigThread {
    public static final int CMD_CONNECT_BT = 2;
    public static final int CMD_AP_PROFILE = 30;
    public static final int CMD_SERVER_INFO = 31;

    public static void sendCommonCmd(int cmd, Handler handler) {
        send(handler, cmd, null);
    }

    public static void sendConnectBTCmd(String mac, Handler handler) {
        send(handler, CMD_CONNECT_BT, mac);
    }

    public static void sendServerInfo(byte[] data, Handler handler) {
        send(handler, CMD_SERVER_INFO, data);
    }

    public static void sendAPProfileCmd(byte[] profile, Handler handler) {
        send(handler, CMD_AP_PROFILE, profile);
    }

    private static void send(Handler handler, int what, Object obj) {
        // The handler is null once the screen has released it.
        if (handler == null) return;
        handler.sendMessage(Message.obtain(handler, what, obj));
    }
}
