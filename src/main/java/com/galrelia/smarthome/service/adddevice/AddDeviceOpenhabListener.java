/*
 * Callbacks that report the outcome of adding, editing, binding or deleting a device on the
 * OpenHAB side, including the already-exists case.
 */
package com.galrelia.smarthome.service.adddevice;

public interface AddDeviceOpenhabListener {

    void onDeviceAddOpenHabSuccess();

    void onDeviceAddOpenHabFailed();

    void onDeviceCannotEditable();

    void onDeviceBindFail(String msg);
    void onDeviceDeleteSuccess();

    void onDeviceDeleteFail();
    void onDeviceExist();
}
