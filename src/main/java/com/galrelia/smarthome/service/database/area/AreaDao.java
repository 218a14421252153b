/*
 * Room queries over the area table, where a home is a row with no parentAreaId and a room points
 * to its home through parentAreaToken. Reads skip rows flagged isDeleted, and the LiveData queries
 * re-emit whenever the table changes.
 */
package com.galrelia.smarthome.service.database.area;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.area.AreaEntity;

import java.util.List;

@Dao
public interface AreaDao {
    /**
     * Favourites come first, then the most recently favourited; demo rows are excluded.
     */
    @Query("SELECT * FROM area WHERE isDeleted = 0 AND parentAreaId IS NULL AND isDemo = 0 ORDER BY isFavourite DESC, timeUpdateFavourite DESC")
    LiveData<List<AreaEntity>> getAreaHome();

    /**
     * Unlike getAreaHome, this includes rows whatever their isDemo value and returns
     * synchronously, so it must run off the main thread.
     */
    @Query("SELECT * FROM area WHERE isDeleted = 0 AND parentAreaId IS NULL")
    List<AreaEntity> getAreaHomeSync();

    @Query("SELECT * FROM area WHERE isDeleted = 0 AND parentAreaToken = :parentAreaToken AND isDemo = 0 ORDER BY isDefault DESC, name DESC")
    LiveData<List<AreaEntity>> getAreaRoom(String parentAreaToken);

    @Query("SELECT * FROM area WHERE areaToken = :areaToken AND isDeleted = 0")
    LiveData<AreaEntity> getArea(String areaToken);

    /**
     * Runs the same statement as deleteAllDB; both empty the whole table.
     */
    @Query("DELETE FROM AREA")
    void deleteTable();

    @Query("DELETE FROM AREA")
    void deleteAllDB();

    @Query("DELETE FROM area WHERE isDeleted = 0 AND parentAreaId IS NULL")
    void deleteHomeAll();

    /**
     * AND binds tighter than OR, so this removes the home's undeleted rooms plus the home row
     * itself, whatever that row's isDeleted flag.
     */
    @Query("DELETE FROM area WHERE isDeleted = 0 AND parentAreaToken = :parentAreaToken or areaToken = :parentAreaToken")
    void deleteRooms(String parentAreaToken);

    /**
     * keywords is matched as a substring of areaToken, and SQLite LIKE ignores ASCII case.
     */
    @Transaction
    @Query("SELECT * FROM area WHERE isDeleted = 0 AND parentAreaId IS NULL AND isDemo = 0 AND areaToken like '%' || :keywords || '%'" +
            " ORDER BY isFavourite DESC, timeUpdateFavourite DESC")
    LiveData<List<AreaEntity>> getAreaHome(String keywords, String parentToken);

    /**
     * Also leaves out the home's default room.
     */
    @Transaction
    @Query("SELECT * FROM area WHERE isDeleted = 0 AND isDemo = 0 AND parentAreaToken = :parentToken AND isDefault != 1 AND areaToken like '%' || :keywords || '%'")
    LiveData<List<AreaEntity>> getAreaRoom(String keywords, String parentToken);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertArea(AreaEntity area);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAreas(List<AreaEntity> listAreas);

    @Update
    void updateAreaEntity(AreaEntity area);

    @Delete
    void deleteAreaEntity(AreaEntity area);

}
