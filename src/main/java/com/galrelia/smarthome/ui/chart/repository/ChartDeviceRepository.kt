/*
 * Supplies device chart data from a remote chart service and a local chart table. The service and
 * the DAO are both created once in init from the given application. getChartDataFromApiOrLocal
 * starts a background IO coroutine, converts both time strings to UTC and relays the service's
 * three callbacks to the caller's listener, so it returns before any result arrives. The database
 * methods run on the calling thread and only pass their arguments through to the DAO.
 */
package com.galrelia.smarthome.ui.chart.repository

import android.app.Activity
import android.app.Application

import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.database.origin.AppDatabase
import com.galrelia.smarthome.service.database.origin.chart.ChartDao
import com.galrelia.smarthome.service.device.chart.ChartDeviceService
import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity
import com.galrelia.smarthome.service.model.device.chart.DeviceChartResponse
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.TimeUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChartDeviceRepository(application: Application) {
    internal val chartService: ChartDeviceService
    private val chartDao: ChartDao

    init {
        chartService = ChartDeviceService()
        chartDao = AppDatabase.getInstance(application).chartDao
    }

    /**
     * Builds 11 sample entries for indices 0 through 10: avgValue is the index times 12, counts is
     * the index, and eventTime alternates between the two times. For example, index 3 gives
     * avgValue 36 and endTime.
     */
    private fun fakeData( deviceToken: String, startTime: String, endTime: String ): List<DeviceChartEntity> {
        val datas = ArrayList<DeviceChartEntity>()

        for ( i in 0..10 ) {
            val data = DeviceChartEntity()
            data.deviceToken = deviceToken
            data.avgValue = (i * 12).toFloat()
            data.eventTime = if (i % 2 == 0) startTime else endTime
            data.counts = i

            datas.add( data )
        }

        return datas
    }

    fun getChartDataFromApiOrLocal(
        activity: Activity,
        deviceToken: String,
        keyAP: String,
        startTime: String,
        endTime: String,
        time: Int,
        timeUnit: String,
        listener: ApiResponseListener<DeviceChartResponse>,
    ) {
        // GlobalScope is not tied to the activity's lifecycle, and the Job is not returned, so the
        // caller cannot cancel this request.
        GlobalScope.launch(Dispatchers.IO) {

            // lay thoi gian ve dung dinh dang
            val startTimeUTC = TimeConvertUtils.convertFromTimeGMTToUTC(
                startTime,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )

            // lay thoi gian ve dung dinh dang
            val endTimeUTC = TimeConvertUtils.convertFromTimeGMTToUTC(
                endTime,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )

            // Both values are computed but not used; data always comes from the API
            val isDayUnit = timeUnit == DeviceChartEntity.TIME_UNIT_DAYS
            val daysOfChart = TimeUtils.countDayOnDatesString( startTime, endTime )

            chartService.getChartDataViaApi(
                activity,
                deviceToken,
                keyAP,
                startTimeUTC,
                endTimeUTC,
                time,
                timeUnit,
                object : ApiResponseListener<DeviceChartResponse> {
                    // Passes the response and API name to the caller unchanged.
                    override fun success( strApiName: String?, response: DeviceChartResponse? ) {
                        val datas = response!!.data

                        listener.success(strApiName, response)
                    }

                    override fun error(strApiName: String?, error: String?) {
                        listener.error(strApiName, error)
                    }

                    // Failures are reported to the caller as errors
                    override fun failure(strApiName: String?, message: String?) {
                        listener.error(strApiName, message)
                    }

                })
        }
    }

    fun getChartDataFromDB(
        deviceToken: String,
        startTime: String,
        endTime: String
    ): List<DeviceChartEntity> {
        // Both bounds are parsed to Dates and sent as epoch milliseconds, so the query compares
        // numeric timestamps rather than strings.
        return chartDao.getChartDataByIntevalOfTime(
            deviceToken,
            TimeConvertUtils.convertTimeStringToDate(startTime).time,
            TimeConvertUtils.convertTimeStringToDate(endTime).time
        )
    }

    fun insertChartDataDB(
        deviceToken: String, datas: List<DeviceChartEntity>
    ) {
        // The spread operator turns the list into the DAO's vararg array. An empty list passes a
        // zero-length array.
        chartDao.insertChartData(*datas.toTypedArray())
    }

    fun deleteChartDataByToken( deviceToken: String ) {
        // Removes every stored chart row the DAO matches to this device token.
        chartDao.deleteChartDataByToken(
            deviceToken
        )
    }

}
