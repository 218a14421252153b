/*
 * Lets the user create, edit or delete one camera notification schedule (start time, end time and
 * days of week) and waits for the device to confirm the result over MQTT. onViewCreated reads the
 * arguments into the state fields, fills the views and wires up the listeners. The save button
 * sends a "create" command and the confirmed delete link sends a "delete" command, both over REST.
 * A successful REST reply only stores a transaction code. The progress dialog stays up until an
 * MQTT message on the schedule_status topic carries the same trans_code, and onMessageEvent then
 * shows the outcome and navigates back.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.ui.device.camera.event.PingCameraEvent
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.checkbox.daysofweek.DaysOfWeekCheckBoxView
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

/**
 * Members used here but not declared here, such as mMqttResponseService, mGson, launch, job,
 * setTopic and the progress dialog helpers, come from BaseCameraFragment or its scope.
 */
class AddScheduleNotificationCameraFragment : BaseCameraFragment<AddScheduleNotificationCameraViewModel>() {

    companion object {
        /**
         * Used as the log tag, including by the nested listener classes, which reach it through
         * the companion.
         */
        var TAG: String = AddScheduleNotificationCameraFragment::class.java.simpleName
        const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        const val KEY_ID_SCHEDULE = "KEY_ID_SCHEDULE"
        const val KEY_IS_TURN_ON = "KEY_IS_TURN_ON"
        const val KEY_TEXT_TIME_START = "KEY_TEXT_TIME_START"
        const val KEY_TEXT_TIME_END = "KEY_TEXT_TIME_END"
        const val KEY_TEXT_DAYS = "KEY_TEXT_DAYS"
        const val KEY_IS_EDIT_FRAGMENT = "KEY_IS_EDIT_FRAGMENT"
        /**
         * Packs every value into the arguments bundle, and onViewCreated reads them back under the
         * same keys. textTimeStart and textTimeEnd must look like "HH:mm", because onViewCreated
         * splits them on ":" and parses both parts as Int.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? = null,
            idSchedule: Int,
            isTurnOn: Boolean,
            textTimeStart: String,
            textTimeEnd: String,
            textDays: String,
            isEdit: Boolean,
        ) =
            AddScheduleNotificationCameraFragment().apply {
                arguments = Bundle().apply {
                    // deviceEntity may be null. In that case the request builders fall back to an
                    // empty device token.
                    putSerializable(ARGUMENT_DEVICE, deviceEntity)
                    putInt(KEY_ID_SCHEDULE, idSchedule)
                    putBoolean(KEY_IS_TURN_ON, isTurnOn)
                    putString(KEY_TEXT_TIME_START, textTimeStart)
                    putString(KEY_TEXT_TIME_END, textTimeEnd)
                    putString(KEY_TEXT_DAYS, textDays)
                    putBoolean(KEY_IS_EDIT_FRAGMENT, isEdit)
                }
            }
    }

    private var mDeviceEntity: DeviceEntity? = null
    /**
     * Sent as schcam.id in both the create and the delete request. It is 0 when no value was
     * supplied.
     */
    private var mIdSchedule: Int = 0
    /**
     * Current times as "HH:mm", rewritten by the picker listeners and compared with the original*
     * snapshot to decide whether saving is allowed.
     */
    private var mTextTimeStart = ""
    private var mTextTimeEnd = ""
    private var mTextDays = ""
    /**
     * Snapshot of the values the screen opened with. It is set once in onViewCreated and never
     * changed afterwards.
     */
    private var originalTextTimeStart = ""
    private var originalTextTimeEnd = ""
    private var originalTextDays = ""
    private var isTurnOn = false
    /**
     * In edit mode the button is relabelled to save, the delete link is shown, the success text
     * says "edited" and the button is enabled only after a change.
     */
    var isEdit = false
    /**
     * Kept so that onDestroyView can dismiss the delete confirmation if it is still open.
     */
    var dialog: ChooseDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_schedule_notification_camera
    }

    /**
     * The order matters here. Arguments must be read before updateUI fills the views and before
     * the time strings are split for the pickers, and the MQTT parameters are set up before the
     * topic is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val content = getString(R.string.processing)
        initProgressDialog(content)

        // The cast targets the nullable type, so a missing device yields null instead of throwing.
        mDeviceEntity = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        mIdSchedule = arguments?.getInt(KEY_ID_SCHEDULE) ?: 0
        // getString returns null for a missing key, so a missing start or end time becomes "00:00"
        // and the picker opens at 0:00.
        mTextTimeStart = arguments?.getString(KEY_TEXT_TIME_START) ?: "00:00"
        mTextTimeEnd = arguments?.getString(KEY_TEXT_TIME_END) ?: "00:00"
        mTextDays = arguments?.getString(KEY_TEXT_DAYS) ?: ""

        // Taken before any listener can change the m* values, so checkValidateButtonSave has a
        // fixed baseline.
        originalTextTimeStart = mTextTimeStart
        originalTextTimeEnd = mTextTimeEnd
        originalTextDays = mTextDays

        isTurnOn = arguments?.getBoolean(KEY_IS_TURN_ON) ?: false

        isEdit = arguments?.getBoolean(KEY_IS_EDIT_FRAGMENT) ?: false
        if (isEdit) {
            val tv = requireView().findViewById<AppCompatButton>(R.id.add_schedule_notification_frag_tv_add)
            tv.text = resources.getString(R.string.save)
        }

        updateUI()
        initOnClick()
        initParamForMQTT()
        // Scopes MQTT replies to this device's schedule_status topic. onMessageEvent only handles
        // messages whose topic the service reports as subscribed.
        setTopic("VinIOT/VSMART/${mDeviceEntity?.getDeviceToken()}/schedule_status")

        requireView().findViewById<ImageView>(R.id.action_bar_back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Pops one fragment off the back stack.
                backFragment(1)
            }
        })

        requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_delete)?.let {
            // INVISIBLE, not GONE, so the link keeps its space in the layout in add mode.
            it.visibility = if (isEdit) View.VISIBLE else View.INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_delete)?.apply {
            this.setSafeOnClickListener {
                // Deleting needs confirmation. Only onConfirmed starts the request, and cancelling
                // does nothing.
                dialog = ChooseDialog.newInstance(getString(R.string.confirm),
                    getString(R.string.camera_message_are_you_sure_delete))
                dialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                    override fun onConfirmed() {
                        callApiDeleteSchedule()
                    }

                    override fun onCancel() {}
                })
                dialog?.show(requireFragmentManager(), "DeleteScheduleCamera")
            }
        }

        // For example, "07:30" splits into ["07", "30"], which sets hour 7 and minute 30. A string
        // without ":" would fail at index 1.
        val startTimeArray = mTextTimeStart.split(":")
        // The 24-hour view is set before the hour, so the 0–23 value parsed from the string is
        // shown as is.
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_start)?.setIs24HourView(true)
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_start)?.hour = startTimeArray[0].toInt()
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_start)?.minute = startTimeArray[1].toInt()
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_start)?.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
                // The picker value is reformatted with two digits, so 9 and 5 become "09:05". This
                // matches the "HH:mm" form of the original value, and unchanged times therefore
                // compare equal.
                requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_start)?.text = String.format("%02d:%02d", hourOfDay, minute)
                // The value is read back from the label, so mTextTimeStart and the label that
                // createRequestAddSchedule reads always hold the same text.
                mTextTimeStart = requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_start)?.text.toString()
                checkValidateButtonSave()
            }
        })

        val endTimeArray = mTextTimeEnd.split(":")
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_end)?.setIs24HourView(true)
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_end)?.hour = endTimeArray[0].toInt()
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_end)?.minute = endTimeArray[1].toInt()
        requireView().findViewById<TimePicker>(R.id.add_schedule_notification_frag_picker_time_end)?.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
                // Same handling as the start picker, but for the end time label and mTextTimeEnd.
                requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_end)?.text = String.format("%02d:%02d", hourOfDay, minute)
                mTextTimeEnd = requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_end)?.text.toString()
                checkValidateButtonSave()
            }
        })

        requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.add_schedule_notification_frag_tv_daysofweek)?.apply {
            this.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Takes the checked days in the same string form that setListCheckByString
                    // consumed, so an unchanged selection equals originalTextDays.
                    mTextDays = requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.add_schedule_notification_frag_tv_daysofweek)?.getStringFromLstCheck().toString()
                    checkValidateButtonSave()
                }
            })
        }
        // Initial state: in edit mode nothing differs yet, so the button starts disabled. In add
        // mode it starts enabled.
        checkValidateButtonSave()
    }

    /**
     * In edit mode the button is enabled only while the start time, end time or days differ from
     * the snapshot. For example, moving the start from "07:30" to "08:00" enables it, and moving
     * it back to "07:30" disables it again. In add mode the button is always enabled, and the day
     * check happens on click instead.
     */
    private fun checkValidateButtonSave() {
        if (isEdit) {
            val tv = requireView().findViewById<AppCompatButton>(R.id.add_schedule_notification_frag_tv_add)
            tv?.apply {
                val hasChange = originalTextTimeStart != mTextTimeStart || originalTextTimeEnd != mTextTimeEnd || originalTextDays != mTextDays
                this.isEnabled = hasChange
            }
        }else {
            val tv = requireView().findViewById<AppCompatButton>(R.id.add_schedule_notification_frag_tv_add)
            tv?.apply {
                this.isEnabled = true
            }
        }
    }

    override fun onDetach() {
        // Posted before super.onDetach, so subscribers learn that this screen was left, whether by
        // saving, deleting or going back.
        EventBus.getDefault().post(EventBackFromScreenAddSchedule())
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the false event in onStop. onDestroyView posts true again when the view is
        // torn down.
        EventBus.getDefault().post(PingCameraEvent(true))
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().post(PingCameraEvent(false))
    }

    override fun onDestroyView() {
        EventBus.getDefault().post(PingCameraEvent(true))
        // Any exception from dismissing is printed and ignored. The reference is then cleared so
        // the destroyed view no longer holds the dialog.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialog = null
        super.onDestroyView()
    }

    /**
     * Handles device replies. The payload is parsed on the IO dispatcher, and alerts and
     * navigation run on Main. Messages are only considered while the progress dialog is showing,
     * that is between sending a request and its outcome. Any parsing failure or missing field,
     * such as a null trans_code hitting the String cast, is caught and only logged.
     */
    override fun onMessageEvent(result: MsgMqttData) {
        if (mMqttResponseService == null) return

        try {
            val topic = result.topic
            val data = String(result.payload)
            LogUtils.d(TAG, "onMessageEvent topic:$topic, data:$data")
            if (isProgressShowing) {
                launch {
                    try {
                    withContext(Dispatchers.IO) {
                        // This return only ends the IO block, so the coroutine finishes without
                        // doing anything more.
                        if (TextUtils.isEmpty(topic)) return@withContext
                        // Treats a missing service as "not subscribed", so the message is ignored.
                        val isRight = mMqttResponseService?.isSubscribedTopic(topic) ?: false
                        LogUtils.d(TAG, "onMessageEvent isSubscribedTopic with topic:$topic, isRight:$isRight")
                        if (isRight) {
                            val mqttInfo: MqttNoGwInfo = mGson.fromJson(data,
                                MqttNoGwInfo::class.java)
                            mqttInfo.valuesHash?.let {
                                if (it.containsKey("schcam_schedule_status")) {
                                    val typeToken = object : TypeToken<Map<String, String>>() {}.type
                                    // The schcam_schedule_status value is itself a JSON string. It
                                    // is decoded a second time into a map holding trans_code, code
                                    // and status.
                                    val listAlarm: Map<String, String?> = Gson().fromJson(it["schcam_schedule_status"] as String, typeToken)
                                    val transCode = listAlarm["trans_code"] as String
                                    val code = listAlarm["code"] as String
                                    val status = listAlarm["status"] as String
                                    LogUtils.d(TAG, "mTransCodeSuccessFromServer:$mTransCodeSuccessFromServer, transCode:$transCode, code:$code, status:$status")
                                    // Back on Main because dismissing dialogs, showing alerts and
                                    // popping fragments all touch the UI.
                                    withContext(Dispatchers.Main) {
                                        // Only a reply whose trans_code equals the code stored
                                        // from the add or edit REST response is handled. An empty
                                        // stored code means no add or edit is pending or its REST
                                        // reply has not arrived yet, so the message is ignored and
                                        // the dialog stays up.
                                        if (mTransCodeSuccessFromServer.isNotEmpty() && mTransCodeSuccessFromServer == transCode) {
                                            dismissProcessDialog()

                                            // On success the text depends on isEdit, and
                                            // confirming the alert pops back one fragment.
                                            if (status == "SUCCESS") {
                                                val msg = if (isEdit) {
                                                    getString(R.string.camera_edit_schedule_success)
                                                }else {
                                                    getString(R.string.camera_add_schedule_success)
                                                }
                                                AppUtils.showAlertMsg(requireContext(),
                                                    getString(R.string.notification),
                                                    msg,
                                                    object : SingletonAlertDialog.AlertConfirmListener {
                                                        override fun onConfirm() {
                                                            backFragment(1)
                                                        }
                                                    })
                                            } else {
                                                // Code "11" is handled exactly like SUCCESS.
                                                if (code == "11") {
                                                    val msg = if (isEdit) {
                                                        getString(R.string.camera_edit_schedule_success)
                                                    } else {
                                                        getString(R.string.camera_add_schedule_success)
                                                    }
                                                    AppUtils.showAlertMsg(
                                                        requireContext(),
                                                        getString(R.string.notification),
                                                        msg,
                                                        object :
                                                            SingletonAlertDialog.AlertConfirmListener {
                                                            override fun onConfirm() {
                                                                backFragment(1)
                                                            }
                                                        }
                                                    )
                                                } else {
                                                    // For any other code the text comes from
                                                    // getErrorMessage. If the activity is gone, nothing
                                                    // is shown, but the progress dialog has already been
                                                    // dismissed.
                                                    val activity = activity?.let { WeakReference(it).get() }
                                                    if (activity != null) {
                                                        val errMsg = AppUtilsKotlin.getErrorMessage(activity, code)
                                                        showError(errMsg)
                                                    }
                                                }
                                            }
                                        }else if (mTransCodeDeleteScheduleSuccessFromServer.isNotEmpty()
                                            && mTransCodeDeleteScheduleSuccessFromServer == transCode) {
                                            dismissProcessDialog()

                                            if (status == "SUCCESS") {
                                                AppUtils.showAlertMsg(requireContext(),
                                                    getString(R.string.notification),
                                                    getString(R.string.camera_delete_schedule_success),
                                                    object : SingletonAlertDialog.AlertConfirmListener {
                                                        override fun onConfirm() {
                                                            backFragment(1)
                                                        }
                                                    })
                                            }else {
                                                if (code == "11") {
                                                    AppUtils.showAlertMsg(requireContext(),
                                                        getString(R.string.notification),
                                                        getString(R.string.camera_delete_schedule_success),
                                                        object : SingletonAlertDialog.AlertConfirmListener {
                                                            override fun onConfirm() {
                                                                backFragment(1)
                                                            }
                                                        })
                                                }else {
                                                    val activity = activity?.let { WeakReference(it).get() }
                                                    if (activity != null) {
                                                        val errMsg = AppUtilsKotlin.getErrorMessage(activity, code)
                                                        showError(errMsg)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    } catch (e: Exception) {
                        LogUtils.d(TAG, "Exception ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "Exception ${e.message}")
        }

    }

    override fun onDestroy() {
        // Cancels the inherited job so coroutines started in onMessageEvent do not outlive the
        // fragment.
        job?.cancel()
        super.onDestroy()
    }

    /**
     * A save only sends the request when at least one day is checked. Otherwise a toast asks for a
     * day and nothing is sent.
     */
    private fun initOnClick() {
        requireView().findViewById<AppCompatButton>(R.id.add_schedule_notification_frag_tv_add)
            ?.apply {
                this.setSafeOnClickListener {
                    val isExistDaySelect = requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.add_schedule_notification_frag_tv_daysofweek)?.isExistDaySelect() ?: false
                    if (isExistDaySelect) {
                        //call api
                        callApiAddOrEditSchedule()
                    }else {
                        Toast.makeText(requireContext(),
                            getString(R.string.camera_please_select_one_day_to_schedule),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
    }

    /**
     * Fills the views from the fields read in onViewCreated. It runs before any listener is
     * attached.
     */
    private fun updateUI() {
        requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_name_camera)
            ?.text = mDeviceEntity?.getDeviceName()

        requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_start)
            ?.text = mTextTimeStart

        requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_end)
            ?.text = mTextTimeEnd

        requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.add_schedule_notification_frag_tv_daysofweek)
            ?.let { it.setListCheckByString(mTextDays) }
    }

    /**
     * Builds the command for both add and edit. cmd_type is always "create", and schcam.id comes
     * from mIdSchedule. The times are read from the labels and converted from local time to UTC.
     * The selected days are then shifted when the UTC date of the start time differs from the
     * local date.
     */
    private fun createRequestAddSchedule(): RequestAddScheduleCamera {
        val request = RequestAddScheduleCamera()
        request.commandToken = "setValue"
        request.deviceToken = mDeviceEntity?.getDeviceToken() ?: ""
        request.isWifi = true
        // The parent thing token is the device's own token.
        request.parentThingToken = mDeviceEntity?.getDeviceToken() ?: ""

        val commandValues: RequestAddScheduleCamera.CommandValues = RequestAddScheduleCamera.CommandValues()

        val value: RequestAddScheduleCamera.CommandValues.Value = RequestAddScheduleCamera.CommandValues.Value()
        value.cmd_type = "create"

        val schcam: RequestAddScheduleCamera.CommandValues.Value.Schcam = RequestAddScheduleCamera.CommandValues.Value.Schcam()

        val timeStartGMT = requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_start)?.text.toString()
        val timeEndGMT = requireView().findViewById<TextView>(R.id.add_schedule_notification_frag_tv_time_end)?.text.toString()
        // Only the start time is used to decide the day shift. The end time does not affect the
        // days sent.
        val dateLocalGMT = createDateLocalByHourAndMinute(timeStartGMT)
        // The UTC date may fall on the day before or after the local date
        val offsetDayOfWeek = when (isCompareDay(dateLocalGMT, TimeConvertUtils.convertFromTimeGMTToUTC(dateLocalGMT, "dd-MM-yyyy HH:mm"))) {
            -1 -> OffsetDayOfWeek.TYPE_INCREASE
            1 -> OffsetDayOfWeek.TYPE_DECREASE
            else -> OffsetDayOfWeek.TYPE_SAME
        }
        // The shift found for the start time is applied to every selected day. An empty string is
        // used if the days view is missing.
        val listDaysSelected = requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.add_schedule_notification_frag_tv_daysofweek)?.getStringFromLstCheck() ?: ""
        schcam.days = getListDaysOffsetFromListDaysSelected(listDaysSelected, offsetDayOfWeek)
        // Both times go through the same "HH:mm" conversion, so each stays an hour and minute in
        // UTC.
        schcam.timer_start = TimeConvertUtils.convertFromTimeGMTToUTC(timeStartGMT, "HH:mm")
        schcam.timer_end = TimeConvertUtils.convertFromTimeGMTToUTC(timeEndGMT, "HH:mm")
        schcam.id = mIdSchedule
        // Always "ON", whatever the isTurnOn argument was.
        schcam.value = "ON"

        Log.d(TAG, "createRequestAddSchedule id:${schcam.id} ; timeStartGMT:$timeStartGMT ; timeEndGMT:$timeEndGMT ; timeStartUTC:${schcam.timer_start} ; timeEndUTC:${schcam.timer_end} ; day:${schcam.days} ; value:${schcam.value}")

        value.schcam = schcam
        commandValues.value = value
        request.commandValues = commandValues

        return request
    }

    /**
     * Set by the listener's success callback and compared against trans_code in onMessageEvent. An
     * empty value means nothing is pending.
     */
    var mTransCodeSuccessFromServer = ""
    var mTransCodeDeleteScheduleSuccessFromServer = ""
    private fun callApiAddOrEditSchedule() {
        // Cleared before each new request, so a code from an earlier request cannot match a late
        // MQTT reply.
        mTransCodeSuccessFromServer = ""

        // Sends the user's access token, the device token (which may be null) and the create
        // command built from the current views.
        val call: Call<BaseResponse<String>> = ApiUtils.getDeviceService().addOrEditScheduleCamera(AppTokenManager.getInstance().getAccessToken(context), mDeviceEntity?.getDeviceToken(), createRequestAddSchedule())
        val notation = getString(R.string.config_schedule_timeout)
        // The dialog is shown before the call. While it is visible, onMessageEvent processes
        // replies, and it closes on a REST failure or on a matching MQTT reply.
        showProcessDialog(false, false, 0, notation)
        // The listener keeps only a weak reference, so a pending call does not keep a finished
        // fragment alive.
        ApiCallListener.callApi(getActivity(), call, "addScheduleCamera", ApiResponseListenerOfAddScheduleCamera(this@AddScheduleNotificationCameraFragment))
    }

    /**
     * A nested, not inner, class, so it has no implicit reference to the fragment. The constructor
     * casts its argument and would throw for any other Fragment type.
     */
    class ApiResponseListenerOfAddScheduleCamera(frag: Fragment) :
        ApiResponseListener<BaseResponse<String>> {

        private val weak: WeakReference<AddScheduleNotificationCameraFragment> = WeakReference<AddScheduleNotificationCameraFragment>(frag as AddScheduleNotificationCameraFragment)

        override fun success(strApiName: String?, response: BaseResponse<String>?) {
            weak.get()?.let { it ->
                LogUtils.d(TAG, "success with data:${response?.data}; isSuccess:${response?.isSuccess}")
                // Success only records the transaction code, and the dialog stays up for the MQTT
                // reply. Null data becomes "", which no reply can match.
                if (response != null && response.isSuccess) {
                    it.mTransCodeSuccessFromServer = response.getData() ?: ""
                } else {
                    it.dismissProcessDialog()
                    // If the fragment has no context, the block exits after dismissing the dialog
                    // and no message is shown.
                    val errMsg = it.context?.getString(R.string.camera_error_create_schedule) ?: return@let
                    it.showError(errMsg)
                }
            }
        }

        /**
         * Transport or server errors close the dialog and show the text, or an empty message when
         * it is null.
         */
        override fun error(strApiName: String?, error: String?) {
            weak.get()?.let {
                it.dismissProcessDialog()
                it.showError(error ?: "")
            }
        }

        /**
         * Same handling as error, using the failure message.
         */
        override fun failure(strApiName: String?, message: String?) {
            weak.get()?.let {
                it.dismissProcessDialog()
                it.showError(message ?: "")
            }
        }
    }

    /**
     * Internal so that the confirm dialog's listener can call it. It mirrors
     * callApiAddOrEditSchedule, but stores its code in the delete field.
     */
    internal fun callApiDeleteSchedule() {
        mTransCodeDeleteScheduleSuccessFromServer = ""

        val call: Call<BaseResponse<String>> = ApiUtils.getDeviceService().deleteScheduleCamera(AppTokenManager.getInstance().getAccessToken(context), mDeviceEntity?.getDeviceToken(), createRequestDeleteSchedule(mIdSchedule))
        val notation = getString(R.string.config_schedule_timeout)
        showProcessDialog(false, false, 0, notation)
        ApiCallListener.callApi(getActivity(), call, "callApiDeleteSchedule", ApiResponseListenerOfDeleteSchedule(this@AddScheduleNotificationCameraFragment))
    }

    /**
     * The delete command carries only the schedule id inside the same envelope as create. Times
     * and days are not sent.
     */
    private fun createRequestDeleteSchedule(idSchedule: Int): RequestDeleteScheduleCamera {
        val request = RequestDeleteScheduleCamera()
        request.commandToken = "setValue"
        request.deviceToken = mDeviceEntity?.getDeviceToken() ?: ""
        request.isWifi = true
        request.parentThingToken = mDeviceEntity?.getDeviceToken() ?: ""

        val commandValues: RequestDeleteScheduleCamera.CommandValues = RequestDeleteScheduleCamera.CommandValues()

        val value: RequestDeleteScheduleCamera.CommandValues.Value = RequestDeleteScheduleCamera.CommandValues.Value()
        value.cmd_type = "delete"

        val schcam: RequestDeleteScheduleCamera.CommandValues.Value.Schcam = RequestDeleteScheduleCamera.CommandValues.Value.Schcam()
        schcam.id = idSchedule

        value.schcam = schcam
        commandValues.value = value
        request.commandValues = commandValues

        return request
    }

    /**
     * Mirrors the add listener, except that success fills
     * mTransCodeDeleteScheduleSuccessFromServer for onMessageEvent's delete branch.
     */
    class ApiResponseListenerOfDeleteSchedule(fragment: Fragment) :
        ApiResponseListener<BaseResponse<String>> {

        private val weak: WeakReference<AddScheduleNotificationCameraFragment> = WeakReference<AddScheduleNotificationCameraFragment>(fragment as AddScheduleNotificationCameraFragment)

        override fun success(strApiName: String?, response: BaseResponse<String>?) {
            weak.get()?.let { it ->
                if (response != null && response.isSuccess) {
                    it.mTransCodeDeleteScheduleSuccessFromServer = response.getData() ?: ""
                } else {
                    it.dismissProcessDialog()
                    // On an unsuccessful response the text is the fixed delete-failure string.
                    val errMsg = it.requireContext().getString(R.string.camera_error_delete_schedule)
                    it.showError(errMsg)
                }
            }
        }

        override fun error(strApiName: String?, error: String?) {
            weak.get()?.let {
                it.dismissProcessDialog()
                it.showError(error ?: "")
            }
        }

        override fun failure(strApiName: String?, message: String?) {
            weak.get()?.let {
                it.dismissProcessDialog()
                it.showError(message ?: "")
            }
        }
    }
}
