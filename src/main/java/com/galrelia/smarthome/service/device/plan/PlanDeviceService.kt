/*
 * Sends schedule and countdown plans for a device through the plan API, and fetches the existing
 * ones. The send methods check the entity, convert schedule timers with convertFromTimeGMTToUTC,
 * and collect tokens from AppTokenManager and the username from user preferences into a
 * PlanCommand. They then hand the call to ApiCallListener with a wrapper that toasts errors before
 * forwarding to the caller's listener. The fetch methods pass fetched schedule timers back through
 * convertFromUTCToGMT and deliver the PlanData to an OnPlanDeviceListener. Each method reads the
 * Activity through a WeakReference, and callbacks that find it cleared fall back to empty
 * messages.
 */
package com.galrelia.smarthome.service.device.plan

import android.app.Activity
import android.widget.Toast
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.BaseService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanCommand
import com.galrelia.smarthome.service.model.device.plan.PlanData
import com.galrelia.smarthome.service.model.device.plan.PlanValueEntity
import com.galrelia.smarthome.service.model.device.plan.countdown.CountDownDataConfig
import com.galrelia.smarthome.service.model.device.plan.countdown.ValueCountdownEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleDataConfig
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.UserPreferencesUtils
import retrofit2.Call
import java.lang.ref.WeakReference

class PlanDeviceService : BaseService() {
    /**
     * Every request here uses this as its API name, sends and fetches alike, so callbacks cannot
     * tell them apart by name.
     */
    protected val API_NAME_EXECUTE_PLAN_SW: String = "executePlanSW"

    /**
     * Shows a toast only when an Activity is available; a cleared weak reference passes null and
     * nothing is shown.
     */
    private fun showErrorMessage(context: Activity?, errorMessage: String) {
        if (context == null) return
        CustomToast.makeText(context, errorMessage, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
    }

    /**
     * Returns false without sending when activity is null, or when a ValueScheduleEntity lacks
     * item_name (after showing the not-supported message). Otherwise it returns true once the
     * request is handed off or the build threw, so true does not mean the server accepted it.
     * Results arrive later through listener.
     */
    fun sendCommandToscheduleDevice(
        activity: Activity?, command: PlanValueEntity?, deviceEntity: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>?,
    ): Boolean {
        if (activity == null) return false
        val weakContext = WeakReference(activity)

        // Only schedule entities are checked and time-converted here; other PlanValueEntity types
        // go straight into the request.
        if (command is ValueScheduleEntity) {
            if (command.item_name.isNullOrEmpty()) {
                val errMsg: String = weakContext.get()?.resources?.getString(R.string.device_not_support_schedule) ?: ""
                showError(activity, errMsg)
                return false
            }
            // The timer is rewritten in place, so after this call the caller's entity holds the
            // converted value in the same HH:mm pattern.
            val schedule = command.command?.schedule
            if (schedule != null && schedule.timer != null) {
                var timerGMT = schedule.timer
                if (timerGMT == null) timerGMT = "00:00"
                schedule.timer = TimeConvertUtils.convertFromTimeGMTToUTC(timerGMT, "HH:mm")
            }
        }
        // These token reads sit before the try block, so an exception thrown here propagates to
        // the caller rather than reaching the catch below.
        val accessToken = AppTokenManager.getInstance().getAccessToken(weakContext.get())
        val customerToken = AppTokenManager.getInstance().getCustomerToken(weakContext.get())
        // The device's deviceToken, not its token field, identifies the thing; it is passed both
        // as a separate request argument and inside PlanCommand, and is empty when deviceEntity is
        // null.
        val thingToken: String = (deviceEntity?.deviceToken ?: "")
        val thingTypeToken: String = (deviceEntity?.deviceTypeToken ?: "")
        try {
            val homeToken = AppTokenManager.getInstance().getHomeToken(weakContext.get())
            var authorizeToken: String? = AppTokenManager.getInstance().getGatewayPw(weakContext.get()) ?: ""
            var isUseToken = false

            // Without a stored gateway password, smart plugs authorize with their own device token
            if (authorizeToken.isNullOrEmpty()) {
                // Example: with no password and type SmartPlug, authorizeToken becomes thingToken;
                // any other type leaves it empty. In both cases isUseToken becomes true.
                authorizeToken = if (thingTypeToken == ThingType.SmartPlug.type) thingToken else ""
                isUseToken = true
            }

            val userData = UserPreferencesUtils.getUserData(weakContext.get())
            val userPhone = userData.username

            // command!! throws when command is null; that exception lands in the catch below,
            // which toasts the generic error and reports failure while the method still returns
            // true.
            val commandData: PlanCommand = PlanCommand(homeToken,
                "setValue", command!!, customerToken, thingToken, thingTypeToken,
                authorizeToken, userPhone, isUseToken)
            // Logs the entity as JSON after the timer conversion above, so the log shows the
            // converted value.
            LogUtils.e("PLAN SERVICE COMMAND -> " + Gson().toJson(command))
            val call: Call<BaseResponse<Any>> = ApiUtils.getPlanService().createSchedule(accessToken, thingToken, commandData)
            // The wrapper toasts on error and failure, then forwards every outcome unchanged to
            // the caller's listener, which may be null.
            ApiCallListener.callApi(weakContext.get(), call, API_NAME_EXECUTE_PLAN_SW,
                object : ApiResponseListener<BaseResponse<Any>> {
                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        listener?.success(strApiName, response)
                    }

                    override fun error(strApiName: String?, error: String?) {
                        // A missing message or the literal string "null" is replaced by the
                        // send_command_error resource for the toast; the raw error is still what
                        // gets forwarded.
                        val errorMessage = if (!error.isNullOrEmpty() && error != "null") error else weakContext.get()?.resources?.getString(R.string.send_command_error) ?: ""
                        showErrorMessage(weakContext.get(), errorMessage)
                        listener?.error(strApiName, error)
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        val errorMsg =
                            if (!message.isNullOrEmpty() && message != "null") message else weakContext.get()?.resources?.getString(R.string.send_command_error)
                                ?: ""
                        showErrorMessage(weakContext.get(), errorMsg)
                        listener?.failure(strApiName, message)
                    }

                    // A token refresh is passed through without a toast.
                    override fun refreshTokenCompleted(strApiName: String) {
                        listener?.refreshTokenCompleted(strApiName)
                    }
                })
        } catch (e: java.lang.Exception) {
            // Any exception while building or enqueuing is reported to the listener as a failure,
            // with the exception message, under API_NAME_EXECUTE_PLAN_SW.
            val errorMsg = weakContext.get()?.resources?.getString(R.string.send_command_error) ?: ""
            showErrorMessage(weakContext.get(), errorMsg)
            listener?.failure(API_NAME_EXECUTE_PLAN_SW, e.message)
        }
        return true
    }

    /**
     * Follows the same flow as the schedule send, but a ValueCountdownEntity gets no time
     * conversion and goes to createCountDown; the same false/true return rules apply.
     */
    fun sendCommandToCountDownDevice(
        activity: Activity?, command: PlanValueEntity?, deviceEntity: DeviceEntity?,
        listener: ApiResponseListener<BaseResponse<Any>>?,
    ): Boolean {
        if (activity == null) return false
        val weakContext = WeakReference(activity)

        if (command is ValueCountdownEntity) {
            if (command.item_name.isNullOrEmpty()) {
                // A countdown without an item reuses the schedule-not-supported message.
                val errMsg: String = weakContext.get()!!.resources.getString(R.string.device_not_support_schedule)
                showError(activity, errMsg)
                return false
            }
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(weakContext.get())
        val customerToken = AppTokenManager.getInstance().getCustomerToken(weakContext.get())
        val thingToken: String = (deviceEntity?.deviceToken ?: "")
        val thingTypeToken: String = (deviceEntity?.deviceTypeToken ?: "")
        try {
            val homeToken = AppTokenManager.getInstance().getHomeToken(weakContext.get())
            var authorizeToken: String? = AppTokenManager.getInstance().getGatewayPw(weakContext.get()) ?: ""
            var isUseToken = false

            // Without a stored gateway password, smart plugs authorize with their own device token
            if (authorizeToken.isNullOrEmpty()) {
                authorizeToken = if (thingTypeToken == ThingType.SmartPlug.type) thingToken else ""
                isUseToken = true
            }

            val userData = UserPreferencesUtils.getUserData(weakContext.get())
            val userPhone = userData.username

            val commandData: PlanCommand = PlanCommand(homeToken,
                "setValue", command!!, customerToken, thingToken, thingTypeToken,
                authorizeToken, userPhone, isUseToken)
            LogUtils.e("PLAN SERVICE COMMAND -> " + Gson().toJson(command))
            // The body is built exactly as for schedules, including the smart-plug token fallback;
            // only the endpoint differs.
            val call: Call<BaseResponse<Any>> = ApiUtils.getPlanService().createCountDown(accessToken, thingToken, commandData)
            ApiCallListener.callApi(weakContext.get(), call, API_NAME_EXECUTE_PLAN_SW,
                object : ApiResponseListener<BaseResponse<Any>> {
                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        listener?.success(strApiName, response)
                    }

                    override fun error(strApiName: String?, error: String?) {
                        // Unlike the schedule send, the caller's listener is notified here before
                        // the toast is shown.
                        listener?.error(strApiName, error)
                        val errorMessage = if (error.isNullOrEmpty() || error == "null")
                            weakContext.get()?.resources?.getString(R.string.send_command_error)
                                ?: "" else error
                        showErrorMessage(weakContext.get(), errorMessage)
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        listener?.failure(strApiName, message)
                        val errorMsg =
                            if (message.isNullOrEmpty() || message == "null") weakContext.get()?.resources?.getString(R.string.send_command_error)
                                ?: "" else message
                        showErrorMessage(weakContext.get(), errorMsg)
                    }

                    override fun refreshTokenCompleted(strApiName: String) {
                        listener?.refreshTokenCompleted(strApiName)
                    }
                })
        } catch (e: java.lang.Exception) {
            val errorMsg = weakContext.get()?.resources?.getString(R.string.send_command_error) ?: ""
            showErrorMessage(weakContext.get(), errorMsg)
            listener?.failure(API_NAME_EXECUTE_PLAN_SW, e.message)
        }
        return true
    }

    /**
     * Fetches every schedule for deviceToken and converts each config timer back before handing
     * the data over; activity is non-null here, unlike the send methods.
     */
    fun getAllScheduleViaApi(
        activity: Activity,
        deviceToken: String, listener: OnPlanDeviceListener<ScheduleDataConfig>
    ) {
        val weakContext = WeakReference(activity)
        val accessToken = AppTokenManager.getInstance().getAccessToken(weakContext.get())

        val call: Call<PlanData<ScheduleDataConfig>> =
            ApiUtils.getPlanService().getListSchedules(accessToken, deviceToken)

        ApiCallListener.callApi(weakContext.get(), call, API_NAME_EXECUTE_PLAN_SW,
            object : ApiResponseListener<PlanData<ScheduleDataConfig>> {
                override fun success(strApiName: String?, response: PlanData<ScheduleDataConfig>?) {
                    // A null response or a null data list means onCompleted is never called, and
                    // no error callback fires either.
                    response?.data?.let {
                        for (scheduleData in it) {
                            scheduleData.config?.let { config ->
                                var timerUtc = scheduleData.config?.timer
                                if (timerUtc == null) timerUtc = "00:00"
                                config.timer = TimeConvertUtils.convertFromUTCToGMT(timerUtc, "HH:mm")
                            }
                        }
                        // The same response object is passed on with its configs mutated by the
                        // loop above.
                        listener.onCompleted(response)
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    // Errors with a null API name or message are dropped silently, with no toast
                    // and no onError.
                    if (strApiName == null || error == null) return
                    showError(weakContext.get(), error)
                    listener.onError(strApiName, error)
                }

                override fun failure(strApiName: String?, message: String?) {
                    LogUtils.e(" CALL ERROR SERVICE")
                    // The log line is written even when the null check below drops the failure.
                    if (strApiName == null || message == null) return

                    showError(weakContext.get(), message)
                    listener.onError(strApiName, message)
                }
            })
    }

    /**
     * Fetches countdowns for deviceToken; unlike schedules, the data is passed on without any time
     * conversion.
     */
    fun getCountDownViaApi(
        activity: Activity,
        deviceToken: String, listener: OnPlanDeviceListener<CountDownDataConfig>
    ) {
        val weakContext = WeakReference(activity)
        val accessToken = AppTokenManager.getInstance().getAccessToken(weakContext.get())

        val call: Call<PlanData<CountDownDataConfig>> =
            ApiUtils.getPlanService().getListCountDown(accessToken, deviceToken)

        ApiCallListener.callApi(weakContext.get(), call, API_NAME_EXECUTE_PLAN_SW,
            object : ApiResponseListener<PlanData<CountDownDataConfig>> {
                override fun success(strApiName: String?, response: PlanData<CountDownDataConfig>?) {
                    // Only a non-null response reaches onCompleted; a null one ends the call with
                    // no callback at all.
                    response?.let { listener.onCompleted(response) }
                }

                override fun error(strApiName: String?, error: String?) {
                    if (strApiName == null || error == null) return
                    showError(weakContext.get(), error)
                    listener.onError(strApiName, error)
                }

                override fun failure(strApiName: String?, message: String?) {
                    LogUtils.e(" CALL ERROR SERVICE")
                    // As in the error path, a null API name or message suppresses both the toast
                    // and onError.
                    if (strApiName == null || message == null) return
                    showError(weakContext.get(), message)
                    listener.onError(strApiName, message)
                }
            })
    }
}
