/*
 * Room data-access interface for per-device chart rows in chart_device_table. Rows are inserted in
 * batches, and a row whose primary key already exists replaces the old row. Rows are read back by
 * device and time window, and they are cleared per device.
 */
package com.galrelia.smarthome.service.database.origin.chart

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity

@Dao
interface ChartDao {
    /******************** START DEVICE CHART ************************/
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChartData( vararg deviceChartEntities : DeviceChartEntity)
    @Query("DELETE FROM chart_device_table where deviceToken = :deviceToken ")
    fun deleteChartDataByToken(deviceToken: String)

    /**
     * BETWEEN includes both startTime and endTime, and the results come newest first.
     */
    @Query("SELECT * FROM chart_device_table WHERE deviceToken = :deviceToken AND timeQuery BETWEEN :startTime AND :endTime ORDER BY timeQuery DESC")
    fun getChartDataByIntevalOfTime(deviceToken: String, startTime :Long, endTime : Long ) : List<DeviceChartEntity>
    /********************* END DEVICE CHART **************************/
}
