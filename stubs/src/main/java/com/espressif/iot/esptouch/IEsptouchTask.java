// Stand-in for EspTouch (com.espressif.iot.esptouch), a Wi-Fi provisioning SDK no registry serves: only what the app calls.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectCount devices answered (all that answer when it is 0 or less) or the time-out. */
    List<IEsptouchResult> executeForResults(int expectCount);

    void interrupt();

    boolean isCancelled();
}
