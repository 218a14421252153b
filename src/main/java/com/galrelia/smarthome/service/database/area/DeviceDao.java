/*
 * Room queries over the device table. Most reads skip rows flagged isDeleted and sort by name
 * ignoring case. Rows belong to a home through homeToken, while the gateway, item-name and search
 * lookups filter by externalToken instead. LiveData queries re-emit on table changes. The plain
 * return types run synchronously, and since AppDatabase's builder does not allow main-thread
 * queries, they must be called off the main thread.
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

import com.galrelia.smarthome.service.model.device.DeviceEntity;

import java.util.List;

@Dao
public interface DeviceDao {

    /**
     * Returns every row, including rows flagged isDeleted.
     */
    @Query("SELECT * FROM device")
    LiveData<List<DeviceEntity>> getListDevice();

    @Query("SELECT * FROM device WHERE isDeleted = 0 AND areaToken = :areaToken ORDER BY name COLLATE NOCASE ASC")
    LiveData<List<DeviceEntity>> getDeviceRoom(String areaToken);

    @Query("SELECT * FROM device WHERE isDeleted = 0 AND homeToken = :homeToken ORDER BY name COLLATE NOCASE ASC")
    List<DeviceEntity> getDeviceHomeSync(String homeToken);

    @Query("SELECT * FROM device WHERE isDeleted = 0 AND isAvailable  = 1 AND homeToken = :homeToken ORDER BY name COLLATE NOCASE ASC")
    LiveData<List<DeviceEntity>> getDeviceAvailable(String homeToken);

    @Query("SELECT * FROM device WHERE isDeleted = 0 AND  homeToken = :homeToken ORDER BY name COLLATE NOCASE ASC")
    LiveData<List<DeviceEntity>> getDeviceHome(String homeToken);

    @Query("SELECT * FROM device WHERE thingToken = :thingToken AND isDeleted = 0")
    LiveData<DeviceEntity> getDeviceObserve(String thingToken);

    /**
     * Returns null when no undeleted row has this token.
     */
    @Query("SELECT * FROM device WHERE thingToken = :thingToken AND isDeleted = 0")
    DeviceEntity getDevice(String thingToken);

    @Query("DELETE FROM device")
    void deleteAll();

    /**
     * Removes only rows not flagged isDeleted.
     */
    @Query("DELETE FROM device  WHERE isDeleted = 0 AND homeToken = :homeToken")
    void deleteDeviceEntities(String homeToken);

    /**
     * Matches uid exactly and ignores the isDeleted flag.
     */
    @Transaction
    @Query("SELECT * FROM device WHERE uid = :gatewayId AND  externalToken = :homeToken")
    LiveData<DeviceEntity> findDeviceByGatewayId(String gatewayId, String homeToken);

    @Transaction
    @Query("SELECT * FROM device WHERE openhabItemName = :itemName  AND  externalToken = :homeToken")
    LiveData<DeviceEntity> findDeviceByItemName(String itemName, String homeToken);

    /**
     * Matches keywords as a substring of uid, except that a keyword equal, ignoring case, to a
     * listed value returns no rows: "HDPE" lowers to 'hdpe', so the NOT IN test fails for every
     * row.
     */
    @Transaction
    @Query("SELECT * FROM device WHERE uid like '%' || :keywords || '%' " +
            "AND  externalToken = :homeToken " +
            "AND LOWER(:keywords) NOT IN (" + "" +
            "'hdpe','con_lan_1','con_lan_2','con_lan_3'," +
            "'con_lan_4','hdpe_5m','hdpe_10m','hdpe_20m'," +
            "'cable_5m','cable_10m','cable_15m')"
    + ""
    )
    LiveData<List<DeviceEntity>> getSearchDevices(String keywords, String homeToken);

    /**
     * Room expands listKeywords into one bind argument per element, so an empty list matches no
     * rows.
     */
    @Transaction
    @Query("SELECT * FROM device WHERE uid IN (:listKeywords) AND  externalToken = :homeToken")
    LiveData<List<DeviceEntity>> getSearchDevices(String thingName, List<String> listKeywords, String homeToken);

    /**
     * Exact uid matches across all homes, including deleted rows; runs synchronously.
     */
    @Transaction
    @Query("SELECT * FROM device WHERE uid IN (:listKeywords)")
    List<DeviceEntity> getDeviceChosen(List<String> listKeywords);

    @Query("SELECT * FROM device WHERE uid = :uid")
    LiveData<DeviceEntity> getDeviceByUid(String uid);

    @Transaction
    @Query("SELECT * FROM device WHERE openhabItemName = :itemName AND isDeleted = 0")
    LiveData<DeviceEntity> getDeviceByItemName(String itemName);

    @Transaction
    @Query("SELECT * FROM device WHERE  isDeleted = 0 AND typeToken = :deviceTypeToken AND homeToken = :homeToken ORDER BY name COLLATE NOCASE ASC")
    LiveData<List<DeviceEntity>> getListDeviceByDeviceTypeToken(String deviceTypeToken, String homeToken);

    /**
     * LIMIT 1 with no ORDER BY, so SQLite decides which matching row comes back.
     */
    @Transaction
    @Query("SELECT * FROM device WHERE  isDeleted = 0 AND typeToken = :deviceTypeToken AND homeToken = :homeToken LIMIT 1")
    LiveData<DeviceEntity> getDeviceByDeviceTypeToken(String deviceTypeToken, String homeToken);

    /**
     * REPLACE deletes any row with a conflicting key and then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeviceEntity(DeviceEntity deviceEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeviceEntities(List<DeviceEntity> listDevices);

    /**
     * Updates rows by primary key; entities with no matching row are skipped.
     */
    @Update
    void updateDeviceEntities(List<DeviceEntity> listDevices);

    @Delete
    void deleteDevice(DeviceEntity deviceEntity);

    @Transaction
    @Query("DELETE FROM device WHERE isDeleted = 0 AND thingToken = :thingToken")
    void deleteDeviceByToken(String thingToken);

    /**
     * Has the same effect as deleteAll.
     */
    @Query("DELETE FROM DEVICE")
    void deleteTable();
}
