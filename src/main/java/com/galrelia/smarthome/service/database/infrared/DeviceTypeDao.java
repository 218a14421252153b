/*
 * Declares database operations on InfraredDeviceType records, the entity behind infrared_type:
 * single and list insert, update, delete, two ways of clearing, and reading the list as LiveData.
 */
package com.galrelia.smarthome.service.database.infrared;

import androidx.lifecycle.LiveData;

import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;

import java.util.List;

public interface DeviceTypeDao {

    void insertDeviceType(InfraredDeviceType deviceType);

    void insertListDeviceType(List<InfraredDeviceType> deviceType);

    void updateDeviceType(InfraredDeviceType deviceType);

    void deleteDeviceType(InfraredDeviceType deviceType);

    void deleteAll();

    LiveData<List<InfraredDeviceType>> getListType();

    void deleteTable();
}
