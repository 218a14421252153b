/*
 * Carries one boolean result, set at construction and changeable later through its setter.
 */
package com.galrelia.smarthome.service.event.mode;

public class MsgAddMode {
    private boolean isAddSuccess;

    public MsgAddMode(boolean isAddSuccess) {
        this.isAddSuccess = isAddSuccess;
    }

    public boolean isAddSuccess() {
        return isAddSuccess;
    }

    public void setAddSuccess(boolean addSuccess) {
        isAddSuccess = addSuccess;
    }
}
