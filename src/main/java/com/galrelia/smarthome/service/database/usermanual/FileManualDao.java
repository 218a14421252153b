/*
 * Declares the Room queries for the FILE_MANUAL table, building each SQL string from the
 * FileManualSchema constants. The three reads return LiveData that re-runs whenever the table
 * changes. Insert, insertAll, update and delete come from ISmartHomeDao, and deleteTable clears
 * every row.
 */
package com.galrelia.smarthome.service.database.usermanual;

import static com.galrelia.smarthome.service.database.usermanual.FileManualSchema.FILE_NAME;
import static com.galrelia.smarthome.service.database.usermanual.FileManualSchema.ID;
import static com.galrelia.smarthome.service.database.usermanual.FileManualSchema.NAME_TABLE;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity;

import java.util.List;

@Dao
public interface FileManualDao extends ISmartHomeDao<FileManualEntity> {

    /**
     * Emits null while no row has this file name.
     */
    @Query("SELECT * FROM " + NAME_TABLE + " where " + FILE_NAME+ " =?")
    LiveData<FileManualEntity> getFileManualEntityByNameDocument(String fileName);

    @Query("SELECT * FROM " + NAME_TABLE)
    LiveData<List<FileManualEntity>> getListFileManual();

    @Query("SELECT * FROM " + NAME_TABLE + " where " + ID+ " =?")
    LiveData<FileManualEntity> getFileManualById(String id);

    /**
     * Removes all rows but keeps the table, so later inserts still work.
     */
    @Query("DELETE FROM " + NAME_TABLE)
    void deleteTable();

}
