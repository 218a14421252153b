/*
 * Room DAO for the infrared_codeSet table of InfraredCodeSet rows. It provides a whole-table read
 * as LiveData that updates on changes, inserts of one row or a list that replace a clashing row,
 * delete and update matched by primary key, and two queries that each remove every row.
 */
package com.galrelia.smarthome.service.database.infrared;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet;

import java.util.List;

@Dao
public interface DeviceCodeSetDao {
    @Query("SELECT * FROM infrared_codeSet")
    LiveData<List<InfraredCodeSet>> getListCodeSet();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertListCodeSet(List<InfraredCodeSet> deviceStates);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCodeSet(InfraredCodeSet deviceConfig);

    @Delete
    void deleteCodeSet(InfraredCodeSet deviceConfig);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateCodeSet(InfraredCodeSet deviceConfig);

    @Query("DELETE FROM infrared_codeSet")
    void deleteAll();

    @Query("DELETE FROM infrared_codeSet")
    void deleteTable();
}
