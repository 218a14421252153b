// Stand-in for EspTouch (com.espressif.iot.esptouch), a Wi-Fi provisioning SDK no registry serves: only what the app calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/** The outcome of provisioning one device. */
public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    boolean isCancelled();

    InetAddress getInetAddress();
}
