// Stand-in for EspTouch (com.espressif.iot.esptouch), a Wi-Fi provisioning SDK no registry serves: only what the app calls.
package com.espressif.iot.esptouch;

/** Told about each device as it reports that it joined the network. */
public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
