/*
 * An in-process publish/subscribe hub with a key-value store, one instance per session name held
 * in a static registry. Listeners subscribe to a key with a delivery thread, UI or the publisher's
 * own. publish stores non-null data and then notifies, while publishEvent only notifies. The
 * global variants fan out to every registered instance, and reset empties an instance and drops it
 * from the registry.
 */
package com.galrelia.smarthome.utils.blackboard;

import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Blackboard {
    private static final String NULL_TAG = "[NULL]";
    private static final int THREAD_TYPE_UI = 1;
    private static final int THREAD_TYPE_CURRENT = 2;
    /**
     * computeIfAbsent keeps exactly one Blackboard per session name, even when several threads ask
     * at once.
     */
    private static final ConcurrentHashMap<String, Blackboard> sBlackboardMap = new ConcurrentHashMap<>();
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Guards mSubscriberList and mThreadTypeMap, which are plain HashMaps; mBlackboardData is
     * concurrent and is not locked.
     */
    private final Object LOCK_SUBSCRIBER = new Object();
    private final HashMap<String, ArrayList<SubscriberListener>> mSubscriberList = new HashMap<>();
    private final ConcurrentHashMap<String, Object> mBlackboardData = new ConcurrentHashMap<>();
    /**
     * One thread type per listener across all its keys, and putIfAbsent lets the first
     * subscription decide. After subscribeOnUi(k1, L) then subscribeOnCurrent(k2, L), L gets both
     * keys on the UI thread.
     */
    private final HashMap<SubscriberListener, Integer> mThreadTypeMap = new HashMap<>();
    private final String mSession;

    private Blackboard(String session) {
        mSession = session;
    }

    public static Blackboard getInstance(String session) {
        return sBlackboardMap.computeIfAbsent(session, key -> new Blackboard(key));
    }

    public static Blackboard getGlobalInstance() {
        return getInstance("MessageApplication");
    }

    public String getName() {
        return mSession;
    }

    public void subscribeOnUi(String notificationKey, SubscriberListener subscriber) {
        LogUtils.d(TAG, "subscribed on UI = " + notificationKey + " : " + subscriber);
        subscribe(notificationKey, subscriber, THREAD_TYPE_UI);
    }

    public void subscribeOnCurrent(String notificationKey, SubscriberListener subscriber) {
        LogUtils.d(TAG, "subscribed on Current = " + notificationKey + " : " + subscriber);
        subscribe(notificationKey, subscriber, THREAD_TYPE_CURRENT);
    }

    private void subscribe(String notificationKey, SubscriberListener subscriber, int threadType) {
        synchronized (LOCK_SUBSCRIBER) {
            addSubscriberList(notificationKey, subscriber);
            addThreadType(subscriber, threadType);
        }
    }

    private void addThreadType(SubscriberListener subscriber, int threadType) {
        mThreadTypeMap.putIfAbsent(subscriber, threadType);
    }

    /**
     * The list is created on the first subscriber, and a listener already in it is not added
     * twice.
     */
    private void addSubscriberList(String notificationKey, SubscriberListener subscriber) {
        ArrayList<SubscriberListener> subscriberList = mSubscriberList.get(notificationKey);
        if (subscriberList == null) {
            subscriberList = new ArrayList<>();
        }
        if (!subscriberList.contains(subscriber)) {
            subscriberList.add(subscriber);
        }
        mSubscriberList.put(notificationKey, subscriberList);
    }

    /**
     * Stores and notifies in every registered instance; iterating ConcurrentHashMap values
     * tolerates registry changes during the loop.
     */
    public static void publishGlobal(String notificationKey, Object data) {
        ConcurrentHashMap<String, Blackboard> map = sBlackboardMap;
        Collection<Blackboard> values = map.values();
        for (Blackboard blackboard : values) {
            blackboard.publish(notificationKey, data);
        }
    }

    public static void publishGlobalEvent(String notificationKey, Object data) {
        ConcurrentHashMap<String, Blackboard> map = sBlackboardMap;
        Collection<Blackboard> values = map.values();
        for (Blackboard blackboard : values) {
            blackboard.publishEvent(notificationKey, data);
        }
    }

    public void publish(String notificationKey, Object data) {
        publishInternal(notificationKey, data, true);
    }

    public void publishEvent(String notificationKey, Object data) {
        publishInternal(notificationKey, data, false);
    }

    public void store(String notificationKey, Object data) {
        // Null is never stored, so publish(k, null) notifies subscribers with null while read(k)
        // still returns the earlier value.
        if (data != null) {
            mBlackboardData.put(notificationKey, data);
        }
    }

    private void publishInternal(String notificationKey, Object data, boolean isStore) {
        if (isStore) {
            store(notificationKey, data);
        }
        notify(notificationKey, data);
    }

    /**
     * Copies the list under the lock and calls listeners outside it, so a callback may subscribe
     * or unsubscribe without a ConcurrentModificationException or deadlock.
     */
    private void notify(String notificationKey, Object data) {
        ArrayList<SubscriberListener> callbacks = null;
        synchronized (LOCK_SUBSCRIBER) {
            ArrayList<SubscriberListener> subscriberList = mSubscriberList.get(notificationKey);
            if (subscriberList != null) {
                callbacks = new ArrayList<>(subscriberList);
            }
        }
        if (callbacks != null) {
            for (SubscriberListener func : callbacks) {
                notify(data, func);
            }
        }
    }

    /**
     * The thread type is looked up at delivery time, so a listener fully unsubscribed after the
     * copy was taken gets nothing. UI listeners are posted, while current ones run synchronously
     * on the publisher's thread.
     */
    private void notify(Object data, SubscriberListener func) {
        Integer threadType;
        synchronized (LOCK_SUBSCRIBER) {
            threadType = mThreadTypeMap.get(func);
        }
        if (threadType != null) {
            if (threadType == THREAD_TYPE_UI) {
                ThreadUtil.postOnUiThread(() -> func.onNotify(data));
            } else if (threadType == THREAD_TYPE_CURRENT) {
                func.onNotify(data);
            }
        }
    }

    public boolean isEmpty(String notificationKey) {
        return (!mBlackboardData.containsKey(notificationKey));
    }

    public Object read(String notificationKey) {
        if (isEmpty(notificationKey)) {
            return null;
        }

        return mBlackboardData.get(notificationKey);
    }

    /**
     * Returns the stored value and removes it; an absent key gives null.
     */
    public Object pop(String notificationKey) {
        if (mBlackboardData.containsKey(notificationKey)) {
            Object data = read(notificationKey);
            erase(notificationKey);
            return data;
        }

        return null;
    }

    public void erase(String notificationKey) {
        mBlackboardData.remove(notificationKey);
    }

    public void unsubscribe(String[] notificationKeys, SubscriberListener subscriber) {
        for (String notificationKey : notificationKeys) {
            unsubscribe(notificationKey, subscriber);
        }
    }

    /**
     * Empty key lists are dropped, and the listener's thread type is kept while it still listens
     * to another key.
     */
    public void unsubscribe(String notificationKey, SubscriberListener subscriber) {
        synchronized (LOCK_SUBSCRIBER) {
            ArrayList<SubscriberListener> list = mSubscriberList.get(notificationKey);
            if (list != null && list.remove(subscriber)) {
                if (list.isEmpty()) {
                    mSubscriberList.remove(notificationKey);
                }
            }
            if (!containsListener(subscriber)) {
                mThreadTypeMap.remove(subscriber);
            }
        }
    }

    private boolean containsListener(SubscriberListener subscriber) {
        for (ArrayList<SubscriberListener> listeners : mSubscriberList.values()) {
            if (listeners.contains(subscriber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears this instance and removes the registry entry named by session, so a later getInstance
     * with that name builds a fresh Blackboard.
     */
    public void reset(String session) {
        LogUtils.d(TAG, "clear : " + session);
        mBlackboardData.clear();
        sBlackboardMap.remove(session);
        synchronized (LOCK_SUBSCRIBER) {
            mSubscriberList.clear();
            mThreadTypeMap.clear();
        }
    }
}
