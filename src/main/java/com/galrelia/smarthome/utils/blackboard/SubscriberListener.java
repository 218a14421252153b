package com.galrelia.smarthome.utils.blackboard;

/**
 * <summary>
 * Interface is used when Fragments/Activities subscribe a notification key from the blackboard.
 * </summary>
 */
public interface SubscriberListener {

    // Callback when notification from blackboard.
    void onNotify(Object message);
}
