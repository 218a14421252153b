package com.galrelia.smarthome.utils.blackboard;

/**
 * One blackboard key and the listener it notifies, with the thread it wants notifications on.
 */
public class SubscriberInfo {
    private final String key;
    private final SubscriberListener subscriber;
    private boolean workingOnUI;
    private boolean workingOnCurrent;

    public SubscriberInfo(String key, SubscriberListener subscriber) {
        this.key = key;
        this.subscriber = subscriber;
    }

    public String getKey() {
        return key;
    }

    public SubscriberListener getSubscriber() {
        return subscriber;
    }

    /**
     * Notifications for this entry run on the main thread.
     */
    public SubscriberInfo setWorkingOnUI() {
        workingOnUI = true;
        workingOnCurrent = false;
        return this;
    }

    public boolean isWorkingOnUI() {
        return workingOnUI;
    }

    public boolean isWorkingOnCurrent() {
        return workingOnCurrent;
    }
}
