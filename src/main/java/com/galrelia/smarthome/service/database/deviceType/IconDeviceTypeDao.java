/*
 * Declares the Room access contract for the icon_device_types table: two inserts that replace on
 * conflict, a delete and an update that each match on the entity's key, deletion of every row, and
 * an observable read of the whole table.
 */
package com.galrelia.smarthome.service.database.deviceType;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.device.type.IconDeviceType;

import java.util.List;

@Dao
public interface IconDeviceTypeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertIconDeviceType(IconDeviceType deviceType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertListIconDeviceType(List<IconDeviceType> infraredDevices);

    @Delete
    void deleteIconDeviceType(IconDeviceType deviceType);

    @Update
    void updateIconDeviceType(IconDeviceType deviceType);

    @Query("DELETE FROM icon_device_types")
    void deleteAll();

    /**
     * Runs the same statement as deleteAll, so both empty the table's rows without dropping the
     * table.
     */
    @Query("DELETE FROM icon_device_types")
    void deleteTable();

    @Query("SELECT * FROM icon_device_types")
    LiveData<List<IconDeviceType>> getListIconDeviceType();


}
