/*
 * Declares the Room queries for the mode_area table, whose rows are ModeHomeInfo records grouped
 * by a home_token column. Inserts and updates replace clashing rows instead of failing. Deletes
 * act on one entity, on all rows of one home_token or on the whole table. Reads return LiveData
 * that Room runs again when mode_area changes.
 */
package com.galrelia.smarthome.service.database.mode;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;

import java.util.List;

@Dao
public interface ModeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertModes(List<ModeHomeInfo> modes);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMode(ModeHomeInfo modes);

    /**
     * The argument is compared with home_token, whatever its parameter name; a null argument
     * matches no row, so nothing is deleted.
     */
    @Query("DELETE FROM mode_area WHERE home_token =?")
    void deleteAll(String related_area_id);

    @Query("DELETE FROM mode_area")
    void deleteAllDB();

    @Delete
    void deleteMode(ModeHomeInfo favoriteData);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateMode(ModeHomeInfo favoriteData);

    /**
     * Runs the same statement as deleteAllDB and empties the whole table.
     */
    @Query("DELETE FROM mode_area")
    void deleteTable();

    @Query("SELECT * FROM mode_area WHERE home_token =?")
    LiveData<List<ModeHomeInfo>> getModesOfArea(String related_area_id);

    /**
     * Looks up by id; when no row has that id, the LiveData holds null.
     */
    @Query("SELECT * FROM mode_area WHERE id = ? LIMIT 1")
    LiveData<ModeHomeInfo> getMode(String id);
}
