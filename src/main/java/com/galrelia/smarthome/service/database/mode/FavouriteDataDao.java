/*
 * Declares the Room queries for the favorite_data table, whose rows are FavoriteData records split
 * by a type column ('DEVICE' or 'SCENE' in these queries) and marked by a demo flag. Inserts and
 * updates replace clashing rows rather than failing. Deletes clear a whole type, or only the rows
 * whose demo value is 0. Reads return LiveData that Room runs again whenever the table changes.
 */
package com.galrelia.smarthome.service.database.mode;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.mode.FavoriteData;

import java.util.List;

@Dao
public interface FavouriteDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFav(FavoriteData favoriteData);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFavourites(List<FavoriteData> favourites);

    @Delete
    void deleteFav(FavoriteData favoriteData);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateFav(FavoriteData favoriteData);

    @Query("DELETE FROM favorite_data WHERE type = 'DEVICE'")
    void deleteAllDeviceFav();

    @Query("DELETE FROM favorite_data WHERE type = 'SCENE'")
    void deleteAllSceneFav();

    /**
     * 'demo LIKE 0' matches rows whose demo was stored as 0 (false), so scene rows with demo 1
     * stay in the table.
     */
    @Query("DELETE FROM favorite_data WHERE type = 'SCENE' AND demo LIKE 0")
    void deleteAllScene();

    @Query("DELETE FROM favorite_data WHERE type = 'DEVICE' AND demo LIKE 0")
    void deleteAllDevice();

    /**
     * Removes the non-demo rows of every type; rows with demo 1 are kept.
     */
    @Query("DELETE FROM favorite_data WHERE demo LIKE 0")
    void deleteTable();

    @Query("SELECT * FROM favorite_data WHERE type = 'SCENE'")
    LiveData<List<FavoriteData>> getFavouriteScenes();

    @Query("SELECT * FROM favorite_data WHERE type = 'DEVICE'")
    LiveData<List<FavoriteData>> getFavouriteDevices();

    /**
     * Matches on the reference column, not on id; with no ORDER BY, which row LIMIT 1 picks among
     * several sharing a reference is not fixed.
     */
    @Query("SELECT * FROM favorite_data WHERE reference =? LIMIT 1")
    LiveData<FavoriteData> getFav(String reference);
}
