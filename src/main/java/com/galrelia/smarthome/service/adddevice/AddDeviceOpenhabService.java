/*
 * Contract for registering, updating and deleting things on OpenHAB and for writing an edited
 * value to a BLE characteristic through BleSystemManager. Results come back through
 * AddDeviceOpenhabListener. Implementations may be given a thing type and serial before the add
 * call.
 */
package com.galrelia.smarthome.service.adddevice;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.data.BleDevice;
import com.galrelia.smarthome.service.ble.BleSystemManager;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.thing.VinThingInfo;

public interface AddDeviceOpenhabService {
    /**
     * These three defaults do nothing or return null, so an implementation that does not override
     * them gives no thing info.
     */
    default void setThingType(ThingType thingType){}
    default void setSerial(String serial) {}
    default VinThingInfo getThingInfo() {return null;}
    void addThingToOpenHab(Object object, String serial, String name,
                           AddDeviceOpenhabListener listener);

    void setOpenHabIp();

    void updateThingToOpenHab(VinThingInfo thingInfo, AddDeviceOpenhabListener listener);

    void deleteThing(String serial, AddDeviceOpenhabListener addDeviceOpenhabListener);
    default void deleteThingWithUid(String uid, AddDeviceOpenhabListener addDeviceOpenhabListener){}

    void sendDataToBleDevice(BleSystemManager bleManager, BleDevice bleDevice,
                             BluetoothGattCharacteristic gattCharacteristic, String valueEdited);
    void sendDataToBleDeviceOld(BleSystemManager bleManager, BleDevice bleDevice,
                                BluetoothGattCharacteristic gattCharacteristic, String valueEdited);

}
