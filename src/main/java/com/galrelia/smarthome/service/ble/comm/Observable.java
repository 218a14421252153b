/*
 * Contract for a subject that registers observers and passes each a BleDevice when notifying.
 */
package com.galrelia.smarthome.service.ble.comm;

import com.clj.fastble.data.BleDevice;

public interface Observable {
     void addObserver(Observer observer);

     void deleteObserver(Observer observer);

     void notifyObserver(BleDevice bleDevice);
}
