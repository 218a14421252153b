/*
 * Room DAO for the device_value table, which pairs a device token with a single value string.
 * Writes replace on conflict, and reads fetch one row by token or the whole table.
 */
package com.galrelia.smarthome.service.database.area;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.save.DeviceValue;

import java.util.List;

@Dao
public interface DeviceValueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeviceValue(DeviceValue deviceEntity);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateDeviceValue(DeviceValue deviceEntities);

    @Query("DELETE FROM device_value")
    void deleteTable();

    /**
     * Observed form of the lookup: it emits null while no row has the token and emits again on
     * table changes.
     */
    @Query("SELECT * FROM device_value WHERE deviceToken = :deviceToken LIMIT 1")
    LiveData<DeviceValue> getDeviceValue(String deviceToken);

    /**
     * Same query, returning the row directly on the calling thread, or null if there is none.
     */
    @Query("SELECT * FROM device_value WHERE deviceToken = :deviceToken LIMIT 1")
    DeviceValue getDeviceValueAsync(String deviceToken);

    @Query("SELECT * FROM device_value")
    LiveData<List<DeviceValue>> getAllDeviceValue();
}
