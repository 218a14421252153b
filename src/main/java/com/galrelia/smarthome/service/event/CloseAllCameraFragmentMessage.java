/*
 * Event holding a single Boolean state, fixed at construction because no setter exists.
 */
package com.galrelia.smarthome.service.event;

public class CloseAllCameraFragmentMessage {

    private Boolean isChange;

    public CloseAllCameraFragmentMessage(Boolean onCreate) {
        this.isChange = onCreate;
    }

    public Boolean getState() {
        return isChange;
    }

}
