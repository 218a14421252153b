/*
 * Keeps one shared list of observers and passes each disconnected BLE device to every one of them,
 * in the order they were added.
 */
package com.galrelia.smarthome.service.ble.comm;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide Observable: screens register here to hear when a BLE device disconnects.
 */
public class ObserverManager implements Observable {
    private static final ObserverManager INSTANCE = new ObserverManager();

    private final List<Observer> observers = new ArrayList<>();

    private ObserverManager() {
    }

    public static ObserverManager getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addObserver(Observer observer) {
        // An observer already present is not added again, so it hears each disconnect once.
        if (!observers.contains(observer)) observers.add(observer);
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObserver(BleDevice bleDevice) {
        List<Observer> copy;
        // Callbacks run on a copy taken under the lock, so an observer may add or remove observers
        // inside disConnected.
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (Observer observer : copy) {
            observer.disConnected(bleDevice);
        }
    }
}
