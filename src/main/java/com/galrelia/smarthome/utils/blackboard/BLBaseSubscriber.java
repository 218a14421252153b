package com.galrelia.smarthome.utils.blackboard;

/**
 * A Subscriber that forwards blackboard notifications to its screen, mView.
 */
public abstract class BLBaseSubscriber<V extends IView> extends Subscriber {
    protected V mView;

    public BLBaseSubscriber(V view) {
        mView = view;
    }
}
