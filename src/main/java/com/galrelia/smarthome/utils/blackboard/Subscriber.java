/*
 * Base class that binds a component to the global Blackboard. Subclasses fill the list of key,
 * listener and thread choices in createSubscriberList, which runs lazily. onCreate subscribes
 * every entry, and onDestroy unsubscribes them and clears the list, so the next onCreate builds it
 * again.
 */
package com.galrelia.smarthome.utils.blackboard;

import java.util.ArrayList;

public abstract class Subscriber {
    private final String TAG = this.getClass().getSimpleName();
    protected final Blackboard mBlackboard;
    private final ArrayList<SubscriberInfo> mSubscriberInfoList = new ArrayList<>();

    public Subscriber() {
        mBlackboard = Blackboard.getGlobalInstance();
    }


    public void onCreate() {
        subscribe();
    }

    public void onDestroy() {
        unsubscribe();
    }

    /**
     * An entry flagged for neither the UI nor the current thread is not subscribed at all.
     */
    private void subscribe(Blackboard blackboard, SubscriberInfo info) {
        if (info.isWorkingOnUI()) {
            blackboard.subscribeOnUi(info.getKey(), info.getSubscriber());
        } else if (info.isWorkingOnCurrent()) {
            blackboard.subscribeOnCurrent(info.getKey(), info.getSubscriber());
        }
    }

    private void subscribe() {
        ArrayList<SubscriberInfo> list = getSubscriberList();
        for (SubscriberInfo info : list) {
            subscribe(mBlackboard, info);
        }
    }

    private SubscriberInfo findSubscriber(ArrayList<SubscriberInfo> list, String key) {
        if (list != null) {
            for (SubscriberInfo subscriberInfo : list) {
                if (key.equals(subscriberInfo.getKey())) {
                    return subscriberInfo;
                }
            }
        }
        return null;
    }

    /**
     * Removes only the first entry with that key, from the local list and from the Blackboard.
     */
    protected final void unsubscribe(String key) {
        SubscriberInfo subscriberInfo = findSubscriber(mSubscriberInfoList, key);
        if (subscriberInfo != null) {
            mSubscriberInfoList.remove(subscriberInfo);
            mBlackboard.unsubscribe(subscriberInfo.getKey(), subscriberInfo.getSubscriber());
        }
    }

    /**
     * If the list is empty this builds it just to unsubscribe, which is harmless because
     * unsubscribe ignores keys never subscribed.
     */
    private void unsubscribe() {
        ArrayList<SubscriberInfo> list = getSubscriberList();
        for (SubscriberInfo info : list) {
            mBlackboard.unsubscribe(info.getKey(), info.getSubscriber());
        }
        mSubscriberInfoList.clear();
    }

    /**
     * Get subscriber info.
     *
     * @return sub list.
     */
    private ArrayList<SubscriberInfo> getSubscriberList() {
        // Rebuilds whenever the list is empty, so a subclass that adds nothing is asked again on
        // each call.
        if (mSubscriberInfoList.size() == 0) {
            createSubscriberList(mSubscriberInfoList);
        }
        return mSubscriberInfoList;
    }

    protected abstract void createSubscriberList(ArrayList<SubscriberInfo> list);

    public final Blackboard getBlackboard() {
        return mBlackboard;
    }
}
