/*
 * Holds chart data for device chart screens and loads it through ChartDeviceRepository. After a
 * successful load it may delete stored rows for the token, reverses the list in place, notifies
 * the caller's listener, and then posts an adjusted copy to the live data handed out by
 * registerChartData. Both error and failure reach the caller's error callback. clearLiveData
 * replaces the live data object, so observers of the old object receive nothing further and must
 * register again.
 */
package com.galrelia.smarthome.ui.chart.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.device.chart.DeviceChartEntity
import com.galrelia.smarthome.service.model.device.chart.DeviceChartResponse
import com.galrelia.smarthome.ui.chart.repository.ChartDeviceRepository
import java.util.Collections

class ChartViewModel(application: Application) : AndroidViewModel(application) {
    private var repo: ChartDeviceRepository = ChartDeviceRepository(application)
    /**
     * Declared var because clearLiveData swaps in a new instance.
     */
    private var liveChartData = MutableLiveData<List<DeviceChartEntity>>()
    /**
     * Any item whose avg is more than 50 away from its max takes the max. Example: avg 10 and max
     * 70 becomes 70, while avg 40 and max 80 (difference 40) stays 40. A null or empty list is
     * returned as is, and items are changed in place.
     */
    private fun updateDataChartByMinAndMax(lstChart: MutableList<DeviceChartEntity>?):MutableList<DeviceChartEntity>?{
        lstChart?.apply {
            if(isNotEmpty()){
                for (item in lstChart){
                    if(Math.abs(item.avgValue - item.maxValue) > 50){
                        item.avgValue = item.maxValue
                    }
                }
            }
        }

        return lstChart
    }
    /**
     * Steps a unit one level finer (days to hours, hours to minutes, minutes to seconds) and
     * returns any other unit unchanged.
     */
    private fun getRealTimeToQuerry(timeUnit: String) : String{
        return when(timeUnit){
            DeviceChartEntity.TIME_UNIT_DAYS -> {
                DeviceChartEntity.TIME_UNIT_HOURS
            }
            DeviceChartEntity.TIME_UNIT_HOURS -> {
                DeviceChartEntity.TIME_UNIT_MINUTES
            }
            DeviceChartEntity.TIME_UNIT_MINUTES -> {
                DeviceChartEntity.TIME_UNIT_SECONDS
            }
            else -> { timeUnit }
        }
    }
    /**
     * Maps days to 1, hours to 6 and minutes to 30, and keeps oldTime for any other unit.
     */
    private fun getRealTimeUnitToQuerry(timeUnit: String, oldTime: Int) : Int{
        return when(timeUnit){
            DeviceChartEntity.TIME_UNIT_DAYS -> {
                1
            }
            DeviceChartEntity.TIME_UNIT_HOURS -> {
                6
            }
            DeviceChartEntity.TIME_UNIT_MINUTES -> {
                30
            }
            else -> oldTime
        }
    }



    /**
     * Returns whichever instance is current, which is a fresh one after clearLiveData.
     */
    fun registerChartData(): LiveData<List<DeviceChartEntity>> = liveChartData

    /**
     * Loads chart data through the repository and posts it to the chart live data
     * @param activity Activity
     * @param deviceToken String
     */
    fun loadChartData(
        needRefresh: Boolean,
        activity: Activity,
        deviceToken: String,
        keyAP: String,
        startTime: String,
        endTime: String,
        time: Int,
        timeUnit: String,
        listener: ApiResponseListener<DeviceChartResponse>? = null
    ) {
                repo.getChartDataFromApiOrLocal(
                    activity,
                    deviceToken,
                    keyAP,
                    startTime,
                    endTime,
                    time,
                    timeUnit,
                    object :
                        ApiResponseListener<DeviceChartResponse> {
                        override fun success(
                            strApiName: String?,
                            response: DeviceChartResponse?
                        ) {
                            // The deletion happens only after the repository has returned data
                            // successfully.
                            if (needRefresh) {
                                repo.deleteChartDataByToken(deviceToken)
                            }
                            //Reverse data in list
                            val data = response!!.data
                            data.apply {
                                // The reversal happens in place, so the listener's response also
                                // sees the reversed order.
                                Collections.reverse(this)
                            }
                            listener?.success(strApiName, response)
                            // toMutableList copies only the list, so the clamping also changes the
                            // item objects that the listener received.
                            liveChartData.postValue(
                                updateDataChartByMinAndMax(
                                data?.toMutableList()
                            ))
                        }

                        override fun error(strApiName: String?, error: String?) {
                            listener?.error(strApiName, error)
                        }

                        override fun failure(strApiName: String?, message: String?) {
                            // Failure is reported as error, so callers cannot tell the two apart.
                            listener?.error(strApiName, message)
                        }
                    }

                )

    }

    fun clearLiveData() {
        liveChartData = MutableLiveData()
    }


}
