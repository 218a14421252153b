/*
 * Event with one boolean trigger flag, changeable after construction; as a primitive it is never
 * null.
 */
package com.galrelia.smarthome.service.event.automation;

public class MsgTriggerAutomation {
    private boolean isTrigger;

    public MsgTriggerAutomation(boolean isTrigger) {
        this.isTrigger = isTrigger;
    }

    public boolean isTrigger() {
        return isTrigger;
    }

    public void setTrigger(boolean trigger) {
        isTrigger = trigger;
    }
}
