/*
 * Declares the Room queries on the `rule` table used by AutomationRepository. It provides a
 * LiveData read of one gateway's rules, a one-shot read of chosen rules, and single and bulk
 * insert, update, delete and clear-all writes.
 */
package com.galrelia.smarthome.service.database.automation;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.galrelia.smarthome.service.model.automation.RuleModel;

import java.util.List;

//AutomationDao (data access object) for the abstraction of data related to automationDao
@Dao
public interface AutomationDao {

    /**
     * Results are sorted by name. A null gatewayId matches no row, because `=` with NULL is never
     * true in SQL.
     */
    @Query("SELECT * FROM rule WHERE gatewayId= :gatewayId ORDER BY name ASC")
    LiveData<List<RuleModel>> getAutosOfArea(String gatewayId);

    /**
     * Runs synchronously, so it must be called off the main thread; an empty ruleUIDs list matches
     * no rows.
     */
    @Query("SELECT * FROM rule WHERE gatewayId= :gatewayId AND uid IN (:ruleUIDs) ORDER BY name ASC")
    List<RuleModel> getAutosChosen(String gatewayId, List<String> ruleUIDs);

    @Insert
    void insertAuto(RuleModel automation);

    /**
     * The list is inserted in one transaction, so a uid that is already stored rolls back the
     * whole batch.
     */
    @Insert
    void insertAutos(List<RuleModel> automations);

    @Update
    void updateAuto(RuleModel automation);

    @Delete
    void deleteAuto(RuleModel automation);

    @Query("Delete from rule")
    void deleteAll();

    @Query("Delete from rule")
    void deleteAllDB();
}
