/*
 * Passes the device plan screens' schedule and countdown requests through to a
 * PlanDeviceRepository built from the application. Schedule lists come back as LiveData read from
 * the local database. The register methods replace the held schedules reference, and clearLiveData
 * swaps it for a fresh empty MutableLiveData. Network calls take an Activity and a listener. The
 * fetches wrap the caller's listener in one that forwards onCompleted and onError unchanged, while
 * create, update, toggle and countdown delete return the repository's Boolean directly.
 */
package com.galrelia.smarthome.ui.device.plan.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.device.plan.OnPlanDeviceListener
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanData
import com.galrelia.smarthome.service.model.device.plan.PlanValueEntity
import com.galrelia.smarthome.service.model.device.plan.countdown.CountDownDataConfig
import com.galrelia.smarthome.service.model.device.plan.countdown.ValueCountdownEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleDataConfig
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity
import com.galrelia.smarthome.ui.device.plan.repository.PlanDeviceRepository

open class PlanViewModel(application: Application) :
    AndroidViewModel(application) {
    private val planRepo: PlanDeviceRepository =
        PlanDeviceRepository(application)
    /**
     * Starts as an empty MutableLiveData and is replaced by each register call.
     */
    private var schedules: LiveData<List<ScheduleEntity>> = MutableLiveData()

    fun registerScheduleData(
        deviceToken: String,
        channel: String
    ): LiveData<List<ScheduleEntity>> {
        // Each call replaces the held reference with a new database query; observers of a LiveData
        // returned earlier stay attached to that earlier one.
        schedules = planRepo.getScheduleFromDB(deviceToken, channel)
        return schedules
    }

    /**
     * Same as the overload above but queries by device token alone, without a channel.
     */
    fun registerScheduleData(deviceToken: String): LiveData<List<ScheduleEntity>> {
        schedules = planRepo.getScheduleFromDB(deviceToken)
        return schedules
    }


    fun createNewPlanConfig(
        activity: Activity,
        cmd: PlanValueEntity,
        mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>
    ): Boolean =
        planRepo.createDevicePlan(activity, cmd, mDevice, listener)

    fun getListDeviceInHome(context: Context): LiveData<List<DeviceEntity>> =
        planRepo.getListDevice()

    /**
     * ----------Schedule Api Calling----------
     * */
    fun getAllDeviceSchedules(
        activity: Activity,
        deviceToken: String,
        clearCache: Boolean,
        listener: OnPlanDeviceListener<ScheduleDataConfig>
    ) {
        // The anonymous listener forwards both outcomes unchanged, so the caller sees exactly what
        // the repository reports, including the failing API name.
        planRepo.getAllDeviceSchedule(
            activity, deviceToken, clearCache, object :
                OnPlanDeviceListener<ScheduleDataConfig> {
                override fun onCompleted(value: PlanData<ScheduleDataConfig>) =
                    listener.onCompleted(value)

                override fun onError(nameApi: String, message: String) =
                    listener.onError(nameApi, message)
            }
        )
    }

    fun updateScheduleConfig(
        activity: Activity,
        idDatabase: Int,
        cmd: PlanValueEntity,
        mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>,
    ): Boolean =
        planRepo.updateDevicePlan(activity, idDatabase, cmd, mDevice, listener)

    /**
     * Shares its arguments with updateScheduleConfig; idDatabase selects the stored schedule whose
     * active state the repository changes.
     */
    fun activeInActiveSchedule(
        activity: Activity,
        idDatabase: Int,
        cmd: PlanValueEntity,
        mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>
    ): Boolean {
        return planRepo.activeInActiveDevicePlan(activity, idDatabase, cmd, mDevice, listener)
    }

    /**
     * Unlike deleteCountDownConfig, this discards the repository's Boolean, so callers learn the
     * outcome only through the listener.
     */
    fun deleteScheduleConfig(
        activity: Activity,
        idDatabase: Int,
        cmd: PlanValueEntity,
        mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>
    ) {
        planRepo.deleteDevicePlan(activity, idDatabase, cmd, mDevice, listener)
    }

    /**
     * ----------CountDown Api Calling----------
     * */
    fun getDeviceCountDown(
        activity: Activity,
        deviceToken: String,
        listener: OnPlanDeviceListener<CountDownDataConfig>
    ) {
        planRepo.getDeviceCountDown(
            activity,
            deviceToken,
            object : OnPlanDeviceListener<CountDownDataConfig> {
                override fun onCompleted(value: PlanData<CountDownDataConfig>) =
                    listener.onCompleted(value)

                override fun onError(nameApi: String, message: String) =
                    listener.onError(nameApi, message)
            })
    }

    /**
     * Despite the name, this calls the repository's send method; cmd must actually be a
     * ValueCountdownEntity, or the cast throws ClassCastException.
     */
    fun getStatusDeviceCountDown(
        activity: Activity, cmd: PlanValueEntity, mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>
    ): Boolean = planRepo.sendStatusDeviceCountDown(
        activity, cmd as ValueCountdownEntity,
        mDevice, listener
    )

    /**
     * Reuses the schedule update path with idDatabase fixed at 0 for the countdown.
     */
    fun updateCountDownConfig(
        activity: Activity,
        cmd: PlanValueEntity,
        mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>,
    ): Boolean =
        planRepo.updateDevicePlan(activity, 0, cmd, mDevice, listener)


    fun deleteCountDownConfig(
        activity: Activity,
        cmd: PlanValueEntity,
        mDevice: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>
    ): Boolean {
        // Reuses the schedule delete path with idDatabase fixed at 0, as in updateCountDownConfig.
        return planRepo.deleteDevicePlan(activity, 0, cmd, mDevice, listener)
    }

    /**
     * Only the held reference is replaced; observers of a previously returned LiveData are neither
     * notified nor detached.
     */
    fun clearLiveData() {
        schedules = MutableLiveData()
    }
}
