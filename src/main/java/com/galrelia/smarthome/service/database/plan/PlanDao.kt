/*
 * Room data-access interface for device schedules in the schedule table, filtered by deviceToken
 * and optionally by channel. Each filter comes in two forms: an observable LiveData form, and a
 * plain list form that runs its query on the calling thread.
 */
package com.galrelia.smarthome.service.database.plan

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity

@Dao
interface PlanDao {
    /**
     * Room re-runs this query and emits a new list whenever the schedule table changes, for as
     * long as the LiveData is observed.
     */
    @Query("SELECT * FROM schedule where deviceToken = :deviceToken")
    fun getScheduleDeviceByDeviceToken(deviceToken: String) : LiveData<List<ScheduleEntity>>

    @Query("SELECT * FROM schedule where deviceToken = :deviceToken and channel = :deviceChannel")
    fun getScheduleDeviceByDeviceTokenAndChannel(deviceToken: String, deviceChannel: String) : LiveData<List<ScheduleEntity>>

    /**
     * Blocking counterpart of the query above, so Room rejects it on the main thread unless the
     * database allows main-thread queries.
     */
    @Query("SELECT * FROM schedule where deviceToken = :deviceToken")
    fun getStaticScheduleDeviceByDeviceToken(deviceToken: String) : List<ScheduleEntity>

    @Query("SELECT * FROM schedule where deviceToken = :deviceToken and channel = :deviceChannel")
    fun getStaticScheduleDeviceByDeviceTokenAndChannel(deviceToken: String, deviceChannel: String) : List<ScheduleEntity>
    /**
     * A row whose primary key already exists is replaced instead of causing a conflict failure.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlanDevice( vararg scheduleEntity: ScheduleEntity) : Unit
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateScheduleDevice(planModeEntity : ScheduleEntity) : Unit
    /**
     * Removes every schedule row of the device, whatever its channel.
     */
    @Query("DELETE FROM schedule where deviceToken = :deviceToken")
    fun deleteAllDeviceSchedule(deviceToken: String)
    /**
     * delete by id and channel
     */
    @Query("DELETE FROM schedule where id = :id and deviceToken = :deviceToken and channel = :deviceChannel")
    fun deleteDeviceScheduleByIdAndChannel(id: Int, deviceToken: String, deviceChannel: String)
    /**
     * delete by id
     */
    @Query("DELETE FROM schedule where id = :scheduleId and deviceToken = :deviceToken")
    fun deleteDeviceScheduleById(scheduleId: Int, deviceToken: String)
}
