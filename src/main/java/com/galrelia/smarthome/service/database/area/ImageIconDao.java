/*
 * Room DAO for stored ImageIcon rows. Fixed filters on the page column select the 'roomImage',
 * 'autoImage' and 'sceneImage' sets, and the other methods read all rows, look one row up by
 * download URL, bulk-insert with replacement, or clear the table.
 */
package com.galrelia.smarthome.service.database.area;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galrelia.smarthome.service.model.area.ImageIcon;

import java.util.List;

@Dao
public interface ImageIconDao {
    @Query("SELECT * FROM ImageIcon WHERE page = 'roomImage'")
    LiveData<List<ImageIcon>> getImageRoom();

    @Query("SELECT * FROM ImageIcon WHERE page = 'autoImage'")
    LiveData<List<ImageIcon>> getImageAuto();

    @Query("SELECT * FROM ImageIcon WHERE page = 'sceneImage'")
    LiveData<List<ImageIcon>> getImageScene();

    @Query("SELECT * FROM ImageIcon")
    LiveData<List<ImageIcon>> getImageIconAll();

    /**
     * Emits null while no row has that URL; LIMIT 1 picks a single row if several share it.
     */
    @Query("SELECT * FROM ImageIcon WHERE downloadUrl = :downloadUrl LIMIT 1")
    LiveData<ImageIcon> getImageIcon(String downloadUrl);

    /**
     * Rows that conflict on a key are replaced instead of failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertImageIcons(List<ImageIcon> imageIcons);

    @Query("DELETE FROM ImageIcon")
    void deleteImageAll();
}
