/*
 * Carries one boolean update flag, fixed at construction but changeable through setUpdate.
 */
package com.galrelia.smarthome.service.event.mode;

public class MsgUpdateMode {
    private boolean isUpdate;

    public MsgUpdateMode(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }
}
