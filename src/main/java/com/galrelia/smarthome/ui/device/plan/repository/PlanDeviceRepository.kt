/*
 * Sends schedule and countdown plan commands for a device through PlanDeviceService and keeps a
 * local copy of schedules in the plan database through PlanDao. Each schedule write first empties
 * the schedule's bookkeeping fields, sends the command, and on success fills them again with a
 * status marker and processing = true, then writes the row on an IO coroutine. Countdown commands
 * go straight to the service and are not stored locally. Fetching all schedules hands the API
 * result to the caller first and then filters and caches it. Read methods return either LiveData
 * or plain lists from the DAO.
 */
package com.galrelia.smarthome.ui.device.plan.repository

import android.app.Activity
import android.app.Application

import androidx.lifecycle.LiveData

import com.google.gson.Gson
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.database.area.DeviceRepository
import com.galrelia.smarthome.service.database.plan.PlanAppDatabase
import com.galrelia.smarthome.service.database.plan.PlanDao
import com.galrelia.smarthome.service.device.plan.OnPlanDeviceListener
import com.galrelia.smarthome.service.device.plan.PlanDeviceService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanData
import com.galrelia.smarthome.service.model.device.plan.PlanValueEntity
import com.galrelia.smarthome.service.model.device.plan.countdown.CountDownDataConfig
import com.galrelia.smarthome.service.model.device.plan.countdown.ValueCountdownEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleDataConfig
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Extends DeviceRepository and adds plan handling. Write methods return the boolean from the
 * service call, or false when the command type does not match either plan kind.
 */
class PlanDeviceRepository(app: Application) : DeviceRepository(app) {
    /**
     * Assigned once in init from the database instance and used by every DB helper below.
     */
    private var planDao: PlanDao
    /**
     * Declared nullable but always set in init. Some methods call it with ?. and others with !!.
     */
    private var  planService : PlanDeviceService?
    private val gson: Gson = Gson()
    /**
     * The database is opened with the application context, so the repository does not hold on to
     * an Activity.
     */
    init {
        val appContext = app.applicationContext
        val db: PlanAppDatabase = PlanAppDatabase.getInstance(appContext)
        planDao = db.planDao
        planService = PlanDeviceService()
    }

    /**
     * Creates a schedule or countdown plan. Only the schedule branch writes to the local database,
     * and only after the service reports success.
     */
    fun createDevicePlan(activity: Activity, cmd: PlanValueEntity, mDevice: DeviceEntity?, listener: ApiResponseListener<BaseResponse<Any>>): Boolean {
        var result = false

        if (cmd is ValueScheduleEntity) {
            // Throws if cmd.command is null. The schedule itself may still be null, which the ?.
            // calls below allow for.
            val schedule =  cmd.command!!.schedule
            // These bookkeeping fields are emptied before sending and filled again in the success
            // callback.
            schedule?.device_token = null
            schedule?.status = null
            schedule?.processing = null
            // When mDevice is null, the item name is looked up on a new empty DeviceEntity
            // instead.
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice?:DeviceEntity())
            result = planService?.sendCommandToscheduleDevice(activity, cmd, mDevice, object : ApiResponseListener<BaseResponse<Any>>{
                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    // The insert runs on an IO coroutine, while the caller's listener is called
                    // right away. The listener can therefore fire before the row exists.
                    GlobalScope.launch(Dispatchers.IO) {
                        schedule?.status = "CREATING"
                        schedule?.processing = true
                        schedule?.device_token = mDevice?.deviceToken
                        // A null timer defaults to "00:00" before conversion. For example, "00:00"
                        // in HH:mm is converted from UTC to GMT and stored in that format.
                        schedule?.timer = TimeConvertUtils.convertFromUTCToGMT(schedule?.timer?:"00:00", "HH:mm")
                        // Throws inside the coroutine if the schedule is null. Any other value is
                        // inserted as a new row.
                        insertScheduleConfigToDB(schedule!!)
                    }
                    listener?.success(strApiName, response)
                }

                override fun error(strApiName: String, error: String) {
                    listener?.error(strApiName, error)
                }

                override fun failure(strApiName: String, message: String) {
                    listener?.failure(strApiName, message)
                }
            }) ?: false
        } else  if (cmd is ValueCountdownEntity) {
            // Unlike the schedule branch, a null device throws here.
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice!!)
            result = planService?.sendCommandToCountDownDevice(activity, cmd, mDevice, listener) ?: false
        }
        return result
    }

    /**
     * Sends a delete for a schedule or countdown plan. idDatabase is written back as schedule_id
     * after the request.
     */
    fun deleteDevicePlan(activity: Activity, idDatabase: Int, cmd: PlanValueEntity, mDevice: DeviceEntity?, listener: ApiResponseListener<BaseResponse<Any>>): Boolean {
        var result = false
        if (cmd is ValueScheduleEntity) {
            val schedule =  cmd.command!!.schedule
            // Kept to be written back into the local record once the request succeeds
            val timer = schedule?.timer
            val days = schedule?.days
            val active = schedule?.active
            val value = schedule?.value

            // All schedule fields are emptied before sending, including timer, days, active and
            // value, so the caller's object goes out with only its remaining fields.
            schedule?.device_token = null
            schedule?.schedule_id = null
            schedule?.status = null
            schedule?.processing = null
            schedule?.device_token = null
            schedule?.schedule_id = null
            schedule?.status = null
            schedule?.processing = null
            schedule?.timer = null
            schedule?.days = null
            schedule?.active = null
            schedule?.value = null
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice?:DeviceEntity())
            // Throws if planService is null, unlike createDevicePlan, which falls back to false.
            result = planService!!.sendCommandToscheduleDevice(activity, cmd, mDevice, object : ApiResponseListener<BaseResponse<Any>>{
                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    GlobalScope.launch(Dispatchers.IO) {
                        // On success the row is updated to DELETING with processing = true rather
                        // than removed from the database.
                        schedule?.status = "DELETING"
                        // Here a missing device gives an empty token. The other methods store null
                        // instead.
                        schedule?.device_token = mDevice?.deviceToken?:""
                        schedule?.schedule_id = idDatabase
                        schedule?.processing = true
                        schedule?.timer = timer
                        schedule?.days = days
                        schedule?.active = active
                        schedule?.value = value
                        // If the schedule is null, an empty ScheduleEntity is passed to the update
                        // instead.
                        updateScheduleConfigToDB(schedule ?: ScheduleEntity())
                    }
                    listener.success(strApiName, response)
                }

                override fun error(strApiName: String, error: String) {
                    // On error only schedule_id is restored. timer, days, active and value stay
                    // null on the caller's object.
                    schedule?.schedule_id = idDatabase
                    listener.error(strApiName, error)
                }

                override fun failure(strApiName: String, message: String) {
                    // Same as the error path: only the id is put back.
                    schedule?.schedule_id = idDatabase
                    listener.failure(strApiName, message)
                }
            })
        } else if (cmd is ValueCountdownEntity) {
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice!!)
            result = planService!!.sendCommandToCountDownDevice(activity, cmd, mDevice, listener)
        }
        return result
    }

    /**
     * Unlike delete, timer, days, active and value are kept in the request. Only the bookkeeping
     * fields are cleared.
     */
    fun updateDevicePlan(activity: Activity, idDatabase: Int, cmd: PlanValueEntity, mDevice: DeviceEntity?, listener: ApiResponseListener<BaseResponse<Any>>): Boolean {
        var result = false
        if (cmd is ValueScheduleEntity) {
            val schedule =  cmd.command!!.schedule
            schedule?.device_token = null
            schedule?.schedule_id = null
            schedule?.status = null
            schedule?.processing = null
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice?:DeviceEntity())
            result = planService!!.sendCommandToscheduleDevice(activity, cmd, mDevice, object : ApiResponseListener<BaseResponse<Any>>{
                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    GlobalScope.launch(Dispatchers.IO) {
                        schedule?.device_token = mDevice?.deviceToken
                        schedule?.schedule_id = idDatabase
                        schedule?.status = "UPDATING"
                        schedule?.processing = true
                        // Before the update, the timer goes through the same UTC-to-GMT conversion
                        // as in createDevicePlan.
                        schedule?.timer = TimeConvertUtils.convertFromUTCToGMT(schedule?.timer?:"00:00", "HH:mm")
                        updateScheduleConfigToDB(schedule!!)
                    }
                    listener.success(strApiName, response)
                }

                // On error only schedule_id is restored. The token, status and processing flags
                // stay null.
                override fun error(strApiName: String, error: String) {
                    schedule?.schedule_id = idDatabase
                    listener.error(strApiName, error)
                }

                override fun failure(strApiName: String, message: String) {
                    schedule?.schedule_id = idDatabase
                    listener.failure(strApiName, message)
                }
            })
        } else if (cmd is ValueCountdownEntity) {
            // The countdown's active, timer and value are cleared before sending and are not
            // restored afterwards.
            val countdown =  cmd.command!!.countdown
            countdown?.active = null
            countdown?.timer = null
            countdown?.value = null
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice!!)
            result = planService!!.sendCommandToCountDownDevice(activity, cmd, mDevice, listener)
        }
        return result
    }

    /**
     * Works like deleteDevicePlan, but the restored row is marked UPDATING, keeps the stored
     * token, and its timer is written back without time conversion.
     */
    fun activeInActiveDevicePlan(activity: Activity, idDatabase: Int, cmd: PlanValueEntity, mDevice: DeviceEntity?, listener: ApiResponseListener<BaseResponse<Any>>): Boolean {
        var result = false

        if (cmd is ValueScheduleEntity) {
            val schedule =  cmd.command!!.schedule
            // Kept to be written back into the local record once the request succeeds
            val timer = schedule?.timer
            val days = schedule?.days
            val active = schedule?.active
            val value = schedule?.value
            schedule?.device_token = null
            schedule?.schedule_id = null
            schedule?.status = null
            schedule?.processing = null
            schedule?.timer = null
            schedule?.days = null
            schedule?.active = null
            schedule?.value = null
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice?:DeviceEntity())
            result = planService!!.sendCommandToscheduleDevice(activity, cmd, mDevice, object : ApiResponseListener<BaseResponse<Any>>{
                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    GlobalScope.launch(Dispatchers.IO) {
                        // A null device gives a null token here, not the empty string used when
                        // deleting.
                        schedule?.device_token = mDevice?.deviceToken
                        schedule?.schedule_id = idDatabase
                        schedule?.status = "UPDATING"
                        schedule?.processing = true
                        // The values saved before clearing are written back as they were, with no
                        // UTC-to-GMT conversion.
                        schedule?.timer = timer
                        schedule?.days = days
                        schedule?.active = active
                        schedule?.value = value
                        updateScheduleConfigToDB(schedule!!)
                    }
                    listener.success(strApiName, response)
                }

                // On error only schedule_id is restored to the caller's object.
                override fun error(strApiName: String, error: String) {
                    schedule?.schedule_id = idDatabase
                    listener.error(strApiName, error)
                }

                override fun failure(strApiName: String, message: String) {
                    schedule?.schedule_id = idDatabase
                    listener.failure(strApiName, message)
                }
            })
        } else if (cmd is ValueCountdownEntity) {
            cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice!!)
            result = planService!!.sendCommandToCountDownDevice(activity, cmd, mDevice, listener)
        }
        return result
    }

    /**
     * Fetches all schedules for a token. The caller receives the raw API result before any local
     * caching happens.
     */
    fun getAllDeviceSchedule(activity: Activity, deviceToken: String, clearCache: Boolean, listener: OnPlanDeviceListener<ScheduleDataConfig>) {
        planService?.getAllScheduleViaApi(activity, deviceToken, object: OnPlanDeviceListener<ScheduleDataConfig>{
            override fun onCompleted(value: PlanData<ScheduleDataConfig>) {
                listener.onCompleted(value)
                GlobalScope.launch(Dispatchers.IO) {
                    // With clearCache, every stored schedule for the token is deleted first. If
                    // the API then returns no data, the table stays empty for that token.
                    if (clearCache) deleteScheduleByDeviceToken(deviceToken)
                    val data = value.data
                    val schedule = mutableListOf<ScheduleEntity>()
                    // A null or empty data list skips the insert entirely.
                    data?.isNotEmpty()?.let { it ->
                        if (it){
                            data.forEach {
                                // A null status counts as not deleted. A null event_type
                                // excludes the entry.
                                if (!it.isDeleted() && it.isSchedule()){
                                    val scheduleConfig = it.config
                                    scheduleConfig?.apply {
                                        // Each config is tagged with its entry's thing_token so
                                        // that the token-based queries below find it.
                                        device_token = it.thing_token
                                        active = it.isActive()
                                        processing = it.isProcessing()
                                        // The status is copied only while the entry is processing.
                                        // Otherwise the config keeps whatever status it came with.
                                        if (processing == true) status = it.status
                                        schedule.add(scheduleConfig)
                                    }
                                }
                            }
                            // All filtered configs are inserted in a single DAO call. Entries with
                            // a null config are left out.
                            insertScheduleConfigToDB(*schedule.toTypedArray())
                        }
                    }
                }
            }

            override fun onError(nameApi: String, message: String) {
                listener.onError(nameApi, message)
            }
        })
    }
    /**
     * Passes the caller's listener straight to the service. Countdown data is not cached.
     */
    fun getDeviceCountDown(activity: Activity, deviceToken: String, listener: OnPlanDeviceListener<CountDownDataConfig>) {
        planService?.getCountDownViaApi(activity, deviceToken, listener)
    }
    /**
     * Sends a countdown command directly. Throws if mDevice or planService is null.
     */
    fun sendStatusDeviceCountDown(activity: Activity, cmd: ValueCountdownEntity, mDevice: DeviceEntity?, listener: ApiResponseListener<BaseResponse<Any>>): Boolean {
        cmd.item_name = DeviceEntitySearchUtil.getInstance().getItemCommand0OnDevice(mDevice!!)
        return planService!!.sendCommandToCountDownDevice(activity, cmd, mDevice, listener)
    }

    /**
     * Vararg, so one schedule or the whole fetched list can be written in a single call.
     */
    fun insertScheduleConfigToDB(vararg scheduleEntity: ScheduleEntity) {
        planDao.insertPlanDevice(*scheduleEntity)
    }

    /**
     * Returns LiveData, so observers are notified again whenever rows for this token change.
     */
    fun getScheduleFromDB(deviceToken: String): LiveData<List<ScheduleEntity>> {
        return planDao.getScheduleDeviceByDeviceToken(deviceToken)
    }

    /**
     * Same as above, narrowed to one channel of the device.
     */
    fun getScheduleFromDB(deviceToken: String, channel: String): LiveData<List<ScheduleEntity>> {
        return planDao.getScheduleDeviceByDeviceTokenAndChannel(deviceToken, channel)
    }

    /**
     * Returns a plain list read once at call time instead of an observable stream.
     */
    fun getStaticScheduleFromDB(deviceToken: String):List<ScheduleEntity> {
        return planDao.getStaticScheduleDeviceByDeviceToken(deviceToken)
    }
    fun getStaticScheduleFromDB(deviceToken: String, channel: String):List<ScheduleEntity> {
        return planDao.getStaticScheduleDeviceByDeviceTokenAndChannel(deviceToken, channel)
    }

    /**
     * Private; called only from the success callbacks after a schedule is sent.
     */
    private fun updateScheduleConfigToDB(scheduleEntity: ScheduleEntity) {
        planDao.updateScheduleDevice(scheduleEntity)
    }
    /**
     * Removes every schedule row for the token. getAllDeviceSchedule uses it when clearCache is
     * set.
     */
    fun deleteScheduleByDeviceToken(deviceToken: String) {
        planDao.deleteAllDeviceSchedule(deviceToken)
    }

    /**
     * Removes only the row matching the id, token and channel together.
     */
    fun deleteScheduleByDeviceTokenAndChannel(id: Int, deviceToken: String, deviceChannel: String) {
        planDao.deleteDeviceScheduleByIdAndChannel(id, deviceToken, deviceChannel)
    }
}
