/*
 * Room DAO for the infrared_brand table of InfraredTypeBrand rows. It offers two LiveData reads
 * that refresh when the table changes, inserts that replace a clashing row, and delete and update
 * by primary key. Two whole-table deletes run the same statement.
 */
package com.galrelia.smarthome.service.database.infrared;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand;

import java.util.List;

@Dao
public interface DeviceBrandDao {
    @Query("SELECT * FROM infrared_brand")
    LiveData<List<InfraredTypeBrand>> getListBrand();

    /**
     * The code argument is used as the LIKE pattern exactly as given, so callers must add any %
     * wildcards themselves.
     */
    @Query("SELECT * FROM infrared_brand WHERE brand LIKE :code")
    LiveData<List<InfraredTypeBrand>> getSearchBrands(String code);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertListBrand(List<InfraredTypeBrand> list);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBrand(InfraredTypeBrand deviceConfig);

    @Delete
    void deleteBrand(InfraredTypeBrand deviceConfig);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateBrand(InfraredTypeBrand deviceConfig);

    @Query("DELETE FROM infrared_brand")
    void deleteAll();

    @Query("DELETE FROM infrared_brand")
    void deleteTable();
}
