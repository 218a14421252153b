/*
 * Event reporting whether a switch binding succeeded; the constructor always overwrites the false
 * initializer.
 */
package com.galrelia.smarthome.service.event.device;

public class MsgBindSwitch {
    private boolean bindSuccess = false;
    public MsgBindSwitch(boolean bindSuccess) {
        this.bindSuccess = bindSuccess;
    }

    public boolean isBindSuccess() {
        return bindSuccess;
    }

    public void setBindSuccess(boolean bindSuccess) {
        this.bindSuccess = bindSuccess;
    }
}
