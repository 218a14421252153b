/*
 * Base fragment for a device's schedule or countdown plan screen. It shares one activity-scoped
 * PlanViewModel, builds a schedule-status MQTT topic, writes it into the MqttConfigService topic
 * list and subscribes to it. On each resume it re-adds that topic and restarts the topics. It also
 * provides time-based throttles for incoming MQTT data and for repeated calls, and maps plan error
 * codes to messages. initAndSubscribeTopic must run before topicSchedule is set; until then
 * callRestartMQTT only restarts the topics already in the list.
 */
package com.galrelia.smarthome.ui.device.plan

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BLBaseFragment
import com.galrelia.smarthome.service.adddevice.MqttConfigService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleDetailFragmentSubscriber
import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleDetailFragmentView
import com.galrelia.smarthome.ui.device.plan.viewmodel.PlanViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BasePlanFragment : BLBaseFragment<ScheduleDetailFragmentView, ScheduleDetailFragmentSubscriber<*>>(), ScheduleDetailFragmentView {
    /**
     * The listener gets true from onResume and false from onStop, so it follows the fragment's
     * foreground state rather than its attachment.
     */
    interface OnFragmentVisible {
        fun onVisibleChange(visible: Boolean)
    }

    companion object {
        val PLAN_SCHEDULE = "PLAN_SCHEDULE"
        val PLAN_COUNTDOWN = "PLAN_COUNTDOWN"
    }

    var mDevice: DeviceEntity? = null
    var lstDevice: MutableList<DeviceEntity> = ArrayList()
    var manager: FragmentManager? = null
    var vModel: PlanViewModel? = null
    var visibleListener: OnFragmentVisible? = null

    // cơ chế block để tránh click 1 lèo
    var LAST_CLICK_BLOCK: Long = 0
    /**
     * Time, from elapsedRealtime, of the last call that blockingFunctionQueue ran at once; the
     * delay window is measured from it.
     */
    var LAST_FUNCTION_BLOCK: Long = 0

    /**
     * Calls that came inside the window since that immediate run; the count scales their delay and
     * caps how many are accepted.
     */
    var COUNT_FUNCTION_BLOCK = 0

    /**
     * Time of the last MQTT payload that was accepted; rejected payloads never move it, so each
     * gap is measured from the last accepted one.
     */
    var LAST_UPDATE_DATA: Long = 0
    var COUNT_FAST_UPDATE_DATA: Int = 0
    val TIME_WAIT_UPDATE_DATA = 500

    // thời gian block 2s , trong vòng 2 s ko đc nhận data realtime
    val TIME_BLOCK_UPDATE_DATA: Int = 2000

    var topicSchedule: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoping the provider to the activity lets every plan fragment in that activity get the
        // same PlanViewModel instance.
        vModel = ViewModelProvider(requireActivity())[PlanViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initProgressDialog()
    }

    override fun dataChange(enable: Boolean) {}

    override fun onResume() {
        super.onResume()

        visibleListener?.onVisibleChange(true)
        // Runs on every resume, so the schedule topic is put back into the shared config even if
        // other screens changed the list while this one was hidden.
        callRestartMQTT()

    }

    override fun onStop() {
        super.onStop()

        visibleListener?.onVisibleChange(false)
    }

    override fun onDetach() {
        super.onDetach()

        unSubscribeTopic()
    }

    fun setDeviceData(deviceData: DeviceEntity?) {
        this.mDevice = deviceData
    }

    fun setListDeviceData(devices: MutableList<DeviceEntity>) {
        this.lstDevice = devices
    }

    fun setOnVisibleChangeListener(visibleListener: OnFragmentVisible) {
        this.visibleListener = visibleListener
    }

    fun initAndSubscribeTopic(deviceToken: String) {
        initParamForMQTT()

        val mqttConfigService = MqttConfigService.getInstance()
        mqttConfigService.config.topics
        val mData: MutableList<String> = ArrayList()
        //scedule

        topicSchedule = "VinIOT/VSMART/" + (if (AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()) deviceToken else AppTokenManager.getInstance().getGatewayPw(context)) + "/schedule_status"
        if (!mData.contains(topicSchedule)) mData.add(topicSchedule)
        MqttConfigService.getInstance().config.topics = mData.toTypedArray()

        //hook mqtt
        getMMqttResponseService()?.setupListSubscribedTopic(mutableListOf(topicSchedule))
        // startMQTT does nothing once the fragment is destroyed, but the config list written above
        // stays changed.
        startMQTT(topicSchedule)
    }

    /**
     * Returns true when a payload should be dropped. Example with the default 500 ms: a payload at
     * t=0 is accepted and the count resets. Payloads at 100, 200 … 450 are rejected and the count
     * reaches 6. A payload at 600 hits the 2000 ms block, and one at 2100 is accepted again.
     */
    fun needIgnoreReceiveDataFromMQTT(time_wait: Int = TIME_WAIT_UPDATE_DATA): Boolean {
        // Once more than five fast payloads have been rejected, everything within 2000 ms of the
        // last accepted one is dropped without counting further.
        if (COUNT_FAST_UPDATE_DATA > 5 && SystemClock.elapsedRealtime() - LAST_UPDATE_DATA < TIME_BLOCK_UPDATE_DATA) {
            return true
        }

        if (SystemClock.elapsedRealtime() - LAST_UPDATE_DATA < time_wait) {
            COUNT_FAST_UPDATE_DATA += 1
            return true
        }

        LAST_UPDATE_DATA = SystemClock.elapsedRealtime()
        COUNT_FAST_UPDATE_DATA = 0
        return false
    }

    fun showDialogLimitSchedule() {
        val message: String = resources.getString(R.string.schedule_limit_warning)
        showSuccessAction(
            message
        ) { }
    }

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    /**
     * Copies the current config topics and appends topicSchedule only if it is set and not already
     * there, so repeated resumes never add duplicates. It writes the list back before restartTopic
     * uses it.
     */
    fun callRestartMQTT() {
        val topics = MqttConfigService.getInstance().config.topics
        val mData: MutableList<String> = ArrayList()
        mData.addAll(topics)
        if (topicSchedule.isNotEmpty() && !mData.contains(topicSchedule)) mData.add(topicSchedule)
        MqttConfigService.getInstance().config.topics = mData.toTypedArray()
        restartTopic()
    }

    override fun getSubscriber(view: ScheduleDetailFragmentView): ScheduleDetailFragmentSubscriber<*>? {
        return null
    }

    fun setFragmentManager(parentFragmentManager: FragmentManager) {
        this.manager = parentFragmentManager
    }

    fun showSuccessMessage(
        context: Context?, message: String, contentFunction: () -> Unit = {}
    ) {
        // Shows the dialog only while the fragment is added and a context is given; otherwise the
        // message and contentFunction are dropped silently.
        if (isAdded && context != null) {
            AppUtils.showAlertMsg(context,
                getString(R.string.notification),
                message,
                object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        contentFunction()
                    }
                })
        }
    }

    fun unSubscribeTopic() {
    }

    fun showErrorMessage(
        context: Context?, message: String
    ) {
        if (isAdded && context != null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), message)
        }
    }

    /**
     * Codes 1 to 14 and -1 or -2 each map to their own string, and any other code gets the generic
     * send-failure text. The result is null whenever the fragment has no context.
     */
    fun planErrorMessage(code: Int): String? {
        return when (code) {
            1 -> {
                context?.getString(R.string.device_time_not_synchrony)
            }

            2 -> {
                context?.getString(R.string.channel_is_invalid)
            }

            3 -> {
                context?.getString(R.string.id_plan_invalid)
            }

            4 -> {
                context?.getString(R.string.type_plan_invalid)
            }

            5 -> {
                context?.getString(R.string.repeat_time_invalid)
            }

            6 -> {
                context?.getString(R.string.time_is_invalid)
            }

            7 -> {
                context?.getString(R.string.command_is_invalid)
            }

            8 -> {
                context?.getString(R.string.device_not_support_this_feature)
            }

            9 -> {
                context?.getString(R.string.cant_get_time_countdown)
            }

            10 -> {
                context?.getString(R.string.schedule_is_full)
            }

            11 -> {
                context?.getString(R.string.schedule_not_found)
            }

            12 -> {
                context?.getString(R.string.plan_timeout)
            }

            13 -> {
                context?.getString(R.string.device_cant_delete_schedule)
            }

            14 -> {
                context?.getString(R.string.schedule_is_exist)
            }

            -1 -> {
                context?.getString(R.string.device_not_response)
            }

            -2 -> {
                context?.getString(R.string.schedule_param_invalid)
            }

            else -> {
                context?.getString(R.string.send_command_to_device_not_success)
            }
        }
    }

    fun blockingFunction(
        timeout: Long, contentFunction: () -> Unit
    ) {
        // Any call within 300 ms of the last accepted one is ignored; that timestamp is shared
        // with blockingFunctionQueue.
        if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK < 300) {
            return
        }
        LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
        this.launch {
            withContext(Dispatchers.IO) {
                // Sleeping on an IO thread keeps the main thread free. The isAdded check below
                // skips contentFunction if the fragment left during the wait.
                Thread.sleep(timeout)
                if (isAdded) {
                    withContext(Dispatchers.Main) {
                        contentFunction.invoke()
                    }
                }
            }
        }
    }

    /**
     * Example with millisecond=500: a call long after the last immediate run executes at once. A
     * call 200 ms later gets count 1 and a 500 ms delay. Another 150 ms after that raises the
     * count to 2 but is dropped, because it falls within 300 ms of the last scheduled call.
     */
    fun blockingFunctionQueue(millisecond: Long, contentFunction: () -> Unit) {
        // More than ten calls inside one window are logged and discarded until the window ends.
        if (COUNT_FUNCTION_BLOCK > 10 && SystemClock.elapsedRealtime() - LAST_FUNCTION_BLOCK < millisecond) {
            LogUtils.e("BasePlanFragment: blockingFunctionQueue receive so much func to handle, it about : $COUNT_FUNCTION_BLOCK")
            return
        }

        if (SystemClock.elapsedRealtime() - LAST_FUNCTION_BLOCK < millisecond) {
            COUNT_FUNCTION_BLOCK += 1

            // Each later call in the same window waits one more window, so accepted calls run
            // spaced apart rather than together.
            val mTime = millisecond * COUNT_FUNCTION_BLOCK
            if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK < 300) {
                return
            }
            LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
            this.launch {
                withContext(Dispatchers.IO) {
                    Thread.sleep(mTime)
                    if (isAdded) {
                        withContext(Dispatchers.Main) {
                            contentFunction.invoke()
                        }
                    }
                }
            }
        } else {
            COUNT_FUNCTION_BLOCK = 0
            contentFunction.invoke()
            // The timestamp is taken after contentFunction returns, so the window starts when the
            // work ends, not when it began.
            LAST_FUNCTION_BLOCK = SystemClock.elapsedRealtime()
        }
    }

    private fun startMQTT(topics: String) {
        if (isDestroyed) {
            return
        }
        PreferencesUtiles.getSpString(context, "openhab_ip", "")

        subscribeTopic(topics)
    }

}
