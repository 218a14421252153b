/*
 * Shows and drives a countdown plan for one channel: the user picks a duration and an ON/OFF or
 * curtain percentage value, and the fragment sends create, pause, resume or delete requests
 * through vModel, then moves the progress ring when MQTT schedule_status messages confirm them.
 * Each accepted request yields a transaction code that mapTransCode stores with the error text of
 * its action, so that text later tags the code's success or failure. The can* flags block repeated
 * taps until a reply arrives, and haveCountDownConfig locks the value and time inputs. The public
 * setters need to run before onActivityCreated, which reads them.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.plan.OnPlanDeviceListener
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanData
import com.galrelia.smarthome.service.model.device.plan.PlanValueFactory
import com.galrelia.smarthome.service.model.device.plan.countdown.CountDownDataConfig
import com.galrelia.smarthome.service.model.device.plan.countdown.CountdownEntity
import com.galrelia.smarthome.service.model.device.plan.countdown.CountdownObject
import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.dialog.timepicker.SimpleTimePickerDialog
import com.galrelia.smarthome.utils.view.progress.circle.CircleProgressBarView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as the click listener for the four action buttons, the progress ring and the five
 * percentage rows registered in onViewCreated.
 */
class CountdownFragment : BasePlanFragment(), View.OnClickListener {
    override fun getDarkMode(): Boolean {
        return this.isNightMode
    }
    private var listSwitch: List<String>? = null
    /**
     * Device whose token addresses every plan request and the MQTT subscription. setDeviceParent
     * may fill it; otherwise initChannel sets it to the parent of a virtual device or to mDevice
     * itself.
     */
    private var deviceParent: DeviceEntity? = null
    /**
     * Index of this fragment's switch in the parent's schedule switch list; initChannel turns it
     * into channel and the displaySwitch methods turn it into a gang picture.
     */
    private var position: Int = 0

    /**
     * Tags passed to handleAPISendCommand after a REST request succeeds; only TYPE_CREATE changes
     * any state there.
     */
    private val TYPE_CREATE = "CREATE"
    private val TYPE_PAUSE = "PAUSE"
    private val TYPE_RESUME = "RESUME"
    private val TYPE_STOP = "STOP"
    /**
     * One request object reused for every call; createDataConfig rebuilds or completes its command
     * right before each request, so it holds whatever the last action sent.
     */
    private var values = PlanValueFactory.getCountdownValue()
    /**
     * Built on first use, which is the first ring tap, so requireContext runs only once the
     * fragment is attached and the view exists.
     */
    private val pickerDialog: SimpleTimePickerDialog by lazy {
        SimpleTimePickerDialog(requireContext())
    }
    /**
     * Passed as the last two arguments of every setType call that switches the ring to LOADING.
     */
    private val loadingTry = 1
    private val loadingTime = 20

    /**
     * Remaining seconds of the running countdown. Several handlers keep a non-zero value instead
     * of overwriting it with the configured total, so a count already in progress survives config
     * reloads and command echoes.
     */
    internal var currentSecond = 0
    /**
     * Full configured duration in seconds and the ring's maximum. Zero means no time has been
     * chosen, and handleCreateCountDown refuses to start in that case.
     */
    private var totalSecond = 0
    /**
     * True while a countdown exists for this channel; it blocks the time picker, the percentage
     * rows and the ON/OFF switch. Written from REST callbacks, MQTT handlers and delayed
     * coroutines.
     */
    @Volatile
    internal var haveCountDownConfig = false
    /**
     * 1 shows the device picture, 2 to 4 show a switch gang picture picked by position; 2 also
     * reverses the channel order for VinsmartSwitch2 in initChannel.
     */
    private var typeIcon = 1
    /**
     * Schedule channel name this fragment controls; configs and MQTT messages for other channels
     * are ignored by comparing against it. Stays empty if position lies outside the switch list.
     */
    private var channel = ""
    /**
     * Each can* flag is cleared when its button is tapped and set again on failure or once a
     * result for that action arrives, so repeated taps are dropped meanwhile. resetBlockingButton
     * and onDetach set all four.
     */
    @Volatile
    private var canStart = true
    @Volatile
    private var canPause = true
    @Volatile
    private var canResume = true
    @Volatile
    private var canCancel = true
    /**
     * When true, onActivityCreated subscribes to the parent device's MQTT topic and swaps the
     * switch icon for the device picture.
     */
    private var needInitMQTT: Boolean = true
    /**
     * Transaction code of the latest status request; handleMQTTFromStatus ignores any snapshot
     * carrying a different code.
     */
    private var status_trans_code = ""

    /**
     * Localized texts loaded in initErrorMessage. Besides being shown to the user, they are the
     * values of mapTransCode, and handleMQTTSuccess and handleMQTTFail compare against them to
     * tell which action a transaction code belongs to.
     */
    private var errorCreateDevice = ""
    private var errorPauseDevice = ""
    private var errorResumeDevice = ""
    private var errorCancelDevice = ""
    private var errorStatusDevice = ""
    private var errorConfigNotFoundOnDevice = ""

    /**
     * Drawables for the two-, three- and four-gang switch pictures, chosen by position in the
     * displaySwitch methods.
     */
    private var ic_sw_2_left = R.drawable.ic_switch_2_left
    private var ic_sw_2_right = R.drawable.ic_switch_2_right
    private var ic_sw_3_1 = R.drawable.ic_switch_3_1
    private var ic_sw_3_2 = R.drawable.ic_switch_3_2
    private var ic_sw_3_3 = R.drawable.ic_switch_3_3
    private var ic_sw_4_1 = R.drawable.ic_switch_4_1
    private var ic_sw_4_2 = R.drawable.ic_switch_4_2
    private var ic_sw_4_3 = R.drawable.ic_switch_4_3
    private var ic_sw_4_4 = R.drawable.ic_switch_4_4
    /**
     * Maps each pending transaction code to the error text of its action. Codes are added by REST
     * success callbacks and by command echoes, and removed by handleMQTTSuccess or handleMQTTFail;
     * onDeviceOtherDisplayValue acts only on codes found here.
     */
    private val mapTransCode: HashMap<String, String> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_countdown, container, false)
    }

    /**
     * The ring doubles as the time picker trigger, and the select rows have no case of their own
     * in onClick, so they reach handleClickPercentage.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_start)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_pause)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_cancel)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_resume)
            .setOnClickListener(this)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
			.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.select_0)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.select_25)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.select_50)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.select_75)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.select_100)
            .setOnClickListener(this)
    }

    /**
     * Setup order matters: error texts must exist before any request stores them in mapTransCode,
     * and initChannel must resolve channel and deviceParent before getCountDownConfigFromAPI
     * matches configs against them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.initErrorMessage()
        this.displayViewByType()
        this.displayTitle()
        this.initChannel()
        this.initSwipeRefresh()
        this.initProgressCountDown()
        this.initSwitchView()

        // Loads any existing countdown with the loading ring shown; with the default flags a match
        // fills the view and triggers a status request.
        this.getCountDownConfigFromAPI(true)
        // Subscribes with the parent device's token and shows the device picture in place of the
        // switch icon.
        if (needInitMQTT) {
            this.initAndSubscribeTopic(deviceParent?.deviceToken ?: "")
            requireView().findViewById<ImageView>(R.id.img_icon).visibility = View.GONE
            requireView().findViewById<SimpleDraweeView>(R.id.img_device).visibility = View.VISIBLE
        }

    }


    /**
     * Reopens all four buttons so a reattached fragment does not start with taps blocked by a
     * request that never answered.
     */
    override fun onDetach() {
        super.onDetach()
        canStart = true
        canPause = true
        canResume = true
        canCancel = true
    }

    /**
     * The four action cases share one pattern: drop the tap if its flag is cleared, clear it, run
     * the handler, and when the handler returns false (a pre-check failed, vModel is null or the
     * call returned false) reopen the flag and return the ring to an empty state.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_start -> {
                if (!canStart) {
                    return
                }
                // Start is hidden at once so it cannot be tapped again; on a false return
                // resetAllView shows it again and reopens every flag.
                requireView().findViewById<Button>(R.id.btn_start)?.visibility = View.GONE
                canStart = false
                if (!handleCreateCountDown()) {
                    canStart = true
                    this.resetAllView()
                }
            }

            R.id.btn_pause -> {
                if (!canPause) {
                    return
                }
                canPause = false
                // Pause, cancel and resume fall back the same way: the ring returns to PROCESS,
                // the text to 00:00:00 and the ring is prepared with 0 of 100.
                if (!handlePauseCountDown()) {
                    canPause = true
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
                        CircleProgressBarView.TYPE.PROCESS, 0, 0
                    )
                    requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text = "00:00:00"
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                        ?.prepare(0, 100)
                }
            }

            R.id.btn_cancel -> {
                if (!canCancel) {
                    return
                }
                canCancel = false
                if (!handleCancelCountDown()) {
                    canCancel = true
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
                        CircleProgressBarView.TYPE.PROCESS, 0, 0
                    )
                    requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text = "00:00:00"
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                        ?.prepare(0, 100)
                }
            }

            R.id.btn_resume -> {
                if (!canResume) {
                    return
                }
                canResume = false
                if (!handleResumeCountDown()) {
                    canResume = true
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
                        CircleProgressBarView.TYPE.PROCESS, 0, 0
                    )
                    requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text = "00:00:00"
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                        ?.prepare(0, 100)
                }
            }

            // The picker opens only with no countdown config, a ring in PREPARE or STOP and no
            // loading; handleClickPercentage applies the same guard to the percentage rows.
            R.id.progress_bar -> {
                if (!haveCountDownConfig
                    && (
                            requireView().findViewById<CircleProgressBarView>(R.id.progress_bar).state == CircleProgressBarView.STATE.PREPARE
                                    || requireView().findViewById<CircleProgressBarView>(R.id.progress_bar).state == CircleProgressBarView.STATE.STOP
                            )
                    && requireView().findViewById<CircleProgressBarView>(R.id.progress_bar).type != CircleProgressBarView.TYPE.LOADING
                ) {
                    pickerDialog.show(!isAdded, object : SimpleTimePickerDialog.OnSimpleDialogListener {
                            override fun onPositiveClick(t: String?) {
                                t?.let {
                                    // Both counters start at the picked duration, so the ring is
                                    // prepared full and the text shows the total before Start is
                                    // tapped.
                                    currentSecond =
                                        TimeConvertUtils.convertTimeStringToSecond(it, "HH:mm")
                                            .toInt()
                                    totalSecond = currentSecond
                                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                                        ?.prepare(currentSecond, totalSecond)
                                    requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
                                        TimeConvertUtils.convertSecondToTimeString(totalSecond)
                                }
                            }
                        })
                }
            }

            else -> {
                // Percentage rows and any other id end up here; select_0 and unknown ids select 0.
                handleClickPercentage(view?.id)
            }
        }
    }

    /**
     * Handles MQTT messages for either the parent device or mDevice. The first key containing
     * schedule_status is parsed into a PlanMqttStatusEntity, and only a status whose trans_code is
     * in mapTransCode goes on. It is then routed in order: a command echo for this channel without
     * values, a status snapshot carrying values, a failure, then a success.
     */
    override fun onDeviceOtherDisplayValue(mqttMsgInfo: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(mqttMsgInfo)
        if (mqttMsgInfo == null || (mqttMsgInfo.thing_token != deviceParent?.deviceToken && mqttMsgInfo.thing_token != mDevice?.deviceToken))
            return

        if (!isAdded) return

        val keys = mqttMsgInfo.valuesHash?.keys ?: return
        var status: PlanMqttStatusEntity? = null
        // Only the first matching key is used; further schedule_status keys in the same message
        // are ignored.
        for (key in keys) {
            if (key.contains("schedule_status")) {
                status = Gson().fromJson(
                    mqttMsgInfo.valuesHash?.get(key.toString()) ?: "",
                    PlanMqttStatusEntity::class.java
                )
                break
            }
        }

        // A null status or trans_code looks up "__" in its place.
        if (mapTransCode.containsKey(status?.trans_code ?: "__")) {
            // A countdown block for this channel with no values map is treated as a command echo
            // and handled by handleMQTTSendCommand.
            if (status?.countdown != null
                && status?.countdown?.channel == channel
                && status?.values == null
            ) {
                // messages arriving too close together are queued with a growing delay
                if (COUNT_FUNCTION_BLOCK > 10 && SystemClock.elapsedRealtime() - LAST_FUNCTION_BLOCK < 300L) {
                    LogUtils.e("BasePlanFragment: blockingFunctionQueue receive so much func to handle, it about : " + COUNT_FUNCTION_BLOCK)
                    return
                }
                if (SystemClock.elapsedRealtime() - LAST_FUNCTION_BLOCK < 300L) {
                    COUNT_FUNCTION_BLOCK = COUNT_FUNCTION_BLOCK + 1
                    val delayTime = COUNT_FUNCTION_BLOCK * 300L
                    if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK < 300) {
                        return
                    }
                    LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
                    // The captured status is handled after the delay, against the counters and
                    // flags as they are at that time.
                    launch {
                        delay(delayTime)
                        handleMQTTSendCommand(status ?: return@launch)
                    }
                    return
                }
                // An immediate handling resets the counter and stamps LAST_FUNCTION_BLOCK, which
                // opens a new 300 ms window for queuing.
                COUNT_FUNCTION_BLOCK = 0
                handleMQTTSendCommand(status ?: return)
                LAST_FUNCTION_BLOCK = SystemClock.elapsedRealtime()
                return
            }

            // A values map is a status snapshot; handleMQTTFromStatus applies it only if its code
            // matches status_trans_code.
            if (status?.values != null) {
                handleMQTTFromStatus(status ?: return)
                return
            }

            // Since && binds tighter than ||, this enters when the status reports isFailed, or
            // when it is FAILED with code 11 and its action is not a cancel.
            if (status != null && status?.isFailed() == true
                || (status?.status == "FAILED" && status?.code == 11)
                && mapTransCode[status?.trans_code] != errorCancelDevice
            ) {
                // Code 11 for any action but cancel is relabelled as config not found, which makes
                // handleMQTTFail reset the whole screen and omit the planErrorMessage line; a
                // repeat within 300 ms of LAST_CLICK_BLOCK is dropped.
                if (status?.status == "FAILED"
                    && status?.code == 11
                    && mapTransCode[status?.trans_code] != errorCancelDevice
                ) {
                    mapTransCode[status?.trans_code ?: ""] = errorConfigNotFoundOnDevice
                    if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK < 300) {
                        return
                    }
                    LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
                    launch {
                        delay(0L)
                        handleMQTTFail(status ?: return@launch, false)
                    }
                    return
                }

                // Other failures show the action text plus the code explanation.
                handleMQTTFail(status ?: return)
                return
            }

            // Success uses the same queuing and dropping rules as command echoes, then
            // handleMQTTSuccess runs the action's view change.
            if (status != null && status?.isSuccess() == true) {
                if (COUNT_FUNCTION_BLOCK > 10 && SystemClock.elapsedRealtime() - LAST_FUNCTION_BLOCK < 300L) {
                    LogUtils.e("BasePlanFragment: blockingFunctionQueue receive so much func to handle, it about : " + COUNT_FUNCTION_BLOCK)
                    return
                }
                if (SystemClock.elapsedRealtime() - LAST_FUNCTION_BLOCK < 300L) {
                    COUNT_FUNCTION_BLOCK = COUNT_FUNCTION_BLOCK + 1
                    val delayTime = COUNT_FUNCTION_BLOCK * 300L
                    if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK < 300) {
                        return
                    }
                    LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
                    launch {
                        delay(delayTime)
                        handleMQTTSuccess(status ?: return@launch)
                    }
                    return
                }
                COUNT_FUNCTION_BLOCK = 0
                handleMQTTSuccess(status ?: return)
                LAST_FUNCTION_BLOCK = SystemClock.elapsedRealtime()
                return
            }
        }
    }

    /**
     * setDeviceParent also makes initChannel keep that device instead of resolving a parent, and
     * setPosition is then used as given.
     */
    fun setDeviceParent(device: DeviceEntity) {
        deviceParent = device
    }

    fun setPosition(pos: Int) {
        position = pos
    }

    fun needInitMQTT(need: Boolean) {
        needInitMQTT = need
    }

    fun setIconDevice(typeIcon: Int) {
        this.typeIcon = typeIcon
    }

    /**
     * No countdown: only Start is visible.
     */
    private fun showStartButton() {
        requireView().findViewById<Button>(R.id.btn_start)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_pause)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_cancel)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_pause_gray)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_resume)?.visibility = View.GONE
    }

    /**
     * Paused state: Resume and Cancel are visible.
     */
    internal fun showResumeButton() {
        requireView().findViewById<Button>(R.id.btn_start)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_pause)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_cancel)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_pause_gray)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_resume)?.visibility = View.VISIBLE
    }

    /**
     * Running state: Pause and Cancel are visible.
     */
    internal fun showPauseButton() {
        requireView().findViewById<Button>(R.id.btn_start)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_pause)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_cancel)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_pause_gray)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_resume)?.visibility = View.GONE
    }

    /**
     * Running with 60 seconds or less left, as chosen in getCountDownConfigFromAPI and
     * startCountDownView: a gray pause replaces Pause, and only Cancel among the listened buttons
     * can be tapped.
     */
    internal fun showGrayPauseButton() {
        requireView().findViewById<Button>(R.id.btn_start)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_pause)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_cancel)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_pause_gray)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_resume)?.visibility = View.GONE
    }

    /**
     * Returns the screen to the no-countdown state: Start shown, ring empty and in PREPARE,
     * counters zero, inputs unlocked and every button flag reopened. Used after failures and when
     * no matching config exists.
     */
    internal fun resetAllView() {
        this.showStartButton()
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text = "00:00:00"
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.setState(CircleProgressBarView.STATE.PREPARE)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.prepare(0, 100)

        haveCountDownConfig = false
        currentSecond = 0
        totalSecond = 0
        this.resetBlockingButton()
    }

    private fun displayViewByType() {
        // Curtains get the percentage card and start with the 0 option selected; other devices get
        // the ON/OFF switch card and the name line.
        if (isCurtainDevice()) {
            requireView().findViewById<CardView>(R.id.card_active)?.visibility = View.INVISIBLE
            requireView().findViewById<CardView>(R.id.card_percentage)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_name_device)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_100)?.isSelected = true
            setPercentageSelected()
        } else {
            requireView().findViewById<CardView>(R.id.card_active)?.visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.card_percentage)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.txt_name_device)?.visibility = View.VISIBLE
        }
    }

    /**
     * The title name comes from mDevice, then the parent, then an empty string. Curtains and
     * typeIcon 1 show the device picture; typeIcon 2 to 4 show a gang picture for position; any
     * other typeIcon leaves the icon untouched. The room line appears only when the area type
     * token is room.
     */
    private fun displayTitle() {
        var nameDevice: String? = mDevice?.deviceName
        if (mDevice == null || nameDevice == null) {
            nameDevice = deviceParent?.deviceName
        }
        nameDevice = nameDevice ?: ""

        if (isCurtainDevice()) {
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.let {
                this.displayIconDevice(it)
            }
        } else {
            when (typeIcon) {
                1 -> requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.let {
                    this.displayIconDevice(
                        it
                    )
                }

                2 -> requireView().findViewById<ImageView>(R.id.img_icon)
                    ?.let { this.displaySwitch2(it, this.position) }

                3 -> requireView().findViewById<ImageView>(R.id.img_icon)
                    ?.let { this.displaySwitch3(it, this.position) }

                4 -> requireView().findViewById<ImageView>(R.id.img_icon)
                    ?.let { this.displaySwitch4(it, this.position) }
            }
        }

        requireView().findViewById<TextView>(R.id.txt_name_device)?.text = resources
            .getString(R.string.countdown)
        requireView().findViewById<TextView>(R.id.txt_name_device_on_card)?.text = nameDevice
        displayRoomName(
            if (mDevice?.area?.areaTypeToken == "room") {
                mDevice?.area?.name ?: ""
            } else {
                ""
            }
        )
    }

    /**
     * An empty name returns early, leaving the room label untouched.
     */
    private fun displayRoomName(roomName: String) {
        if (roomName.isEmpty()) return
        requireView().findViewById<TextView>(R.id.txt_room_device_on_card)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_room_device_on_card)?.text = roomName
    }

    /**
     * Draws mDevice, or a blank entity when null, using the saved device_icon_type preference and
     * the infrared and icon type lists.
     */
    private fun displayIconDevice(img: SimpleDraweeView) {
        DeviceUtils.displayDeviceIcon(
            PreferencesUtiles.getSpString(requireContext(), "device_icon_type", ""),
            mDevice ?: DeviceEntity(),
            IrDeviceTypeService.infraredDeviceTypeList,
            IconDeviceTypeService.iconDeviceTypeList,
            img,
            true
        )
    }

    /**
     * Position 0 shows the left gang, any other value the right one.
     */
    private fun displaySwitch2(img: ImageView, position: Int) {
        if (position == 0)
            img.setImageResource(ic_sw_2_left)
        else {
            img.setImageResource(ic_sw_2_right)
        }
    }

    /**
     * Positions 1 and 2 show the second and third gang; 0 and any value out of range fall to the
     * first.
     */
    private fun displaySwitch3(img: ImageView, position: Int) {
        when (position) {
            1 -> img.setImageResource(ic_sw_3_2)
            2 -> img.setImageResource(ic_sw_3_3)
            else -> img.setImageResource(ic_sw_3_1)
        }
    }

    /**
     * Positions 1 to 3 show gangs two to four; 0 and out-of-range values show the first.
     */
    private fun displaySwitch4(img: ImageView, position: Int) {
        when (position) {
            1 -> img.setImageResource(ic_sw_4_2)
            2 -> img.setImageResource(ic_sw_4_3)
            3 -> img.setImageResource(ic_sw_4_4)
            else -> img.setImageResource(ic_sw_4_1)
        }
    }

    /**
     * Curtain types get percentage values instead of ON/OFF; a null mDevice counts as not a
     * curtain.
     */
    private fun isCurtainDevice(): Boolean {
        return mDevice != null && (
                mDevice?.deviceTypeToken == ThingType.Curtain2LayerNew.type
                        || mDevice?.deviceTypeToken == ThingType.Curtain1New.type
                        || mDevice?.deviceTypeToken == ThingType.Curtain1.type
                )
    }

    /**
     * Value sent with a new countdown: the selected percentage for curtains, otherwise ON or OFF
     * from the switch.
     */
    private fun getValueString(): String {
        if (isCurtainDevice()) {
            return this.getPercentageSelected()
        } else {
            return if (requireView().findViewById<SwitchButton>(R.id.switch_action).isChecked) {
                "ON"
            } else {
                "OFF"
            }
        }
    }

    /**
     * Checked in order 25, 50, 75, 100, so the first selected row wins; with none of them selected
     * the result is "0".
     */
    private fun getPercentageSelected(): String {
        return if (requireView().findViewById<TextView>(R.id.txt_select_25).isSelected) {
            "25"
        } else if (requireView().findViewById<TextView>(R.id.txt_select_50).isSelected) {
            "50"
        } else if (requireView().findViewById<TextView>(R.id.txt_select_75).isSelected) {
            "75"
        } else if (requireView().findViewById<TextView>(R.id.txt_select_100).isSelected) {
            "100"
        } else {
            "0"
        }
    }

    /**
     * Must run before any request, since the success callbacks store these texts in mapTransCode
     * and the MQTT handlers compare with them.
     */
    private fun initErrorMessage() {
        errorCreateDevice = requireContext().resources.getString(R.string.create_count_down_error)
        errorPauseDevice = requireContext().resources.getString(R.string.pause_count_down_error)
        errorResumeDevice = requireContext().resources.getString(R.string.resume_count_down_error)
        errorCancelDevice = requireContext().resources.getString(R.string.cancel_count_down_error)
        errorStatusDevice = requireContext().resources.getString(R.string.cannot_get_status_of_device)
        errorConfigNotFoundOnDevice = requireContext().resources.getString(R.string.cannot_found_config_on_device)
    }

    /**
     * Resolves deviceParent when not set: a virtual device is looked up among lstDevice, falling
     * back to a blank entity, and its position becomes its index within that parent; any other
     * device is its own parent. The channel is then picked from the parent's schedule switch list.
     */
    private fun initChannel() {
        if (deviceParent == null) {
            if (mDevice?.deviceTypeToken == ThingType.VirtualDevice.type) {
                // this is a virtual device, we need to find its parent
                deviceParent = DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(
                    mDevice ?: DeviceEntity(), lstDevice
                ) ?: DeviceEntity()

                listSwitch = DeviceEntitySearchUtil.getInstance()
                    .getListSwitchScheduleOfDevice(deviceParent ?: DeviceEntity())

                position = DeviceEntitySearchUtil.getInstance()
                    .getIndexDeviceFromSwitch(mDevice ?: DeviceEntity(), deviceParent ?: DeviceEntity())
            } else {
                deviceParent = mDevice ?: DeviceEntity()
            }

        }

        var switchList: List<String> = DeviceEntitySearchUtil.getInstance()
            .getListSwitchScheduleOfDevice(deviceParent ?: DeviceEntity())

        // For a two-gang VinsmartSwitch2 shown with typeIcon 2 the list is reversed; with switches
        // [a, b], position 0 then selects b.
        if (typeIcon == 2 && ThingType.VinsmartSwitch2.type == deviceParent?.deviceTypeToken) {
            switchList = switchList.reversed()
        }

        // A position at or past the list end leaves channel unchanged.
        if (switchList.size > position) {
            channel = switchList[position]
        }
    }

    /**
     * The ring starts in PROCESS; its countdown events go to an InitProgressCountDownListener
     * built around this fragment.
     */
    private fun initProgressCountDown() {
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            .setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            .setCountDownListener(InitProgressCountDownListener(this))
    }

    /**
     * While haveCountDownConfig is true the switch is locked: the touch listener shows the locked
     * notice on ACTION_DOWN and consumes every touch, and if a click still reaches the switch the
     * click listener flips the checked state back.
     */
    private fun initSwitchView() {
        requireView().findViewById<SwitchButton>(R.id.switch_action)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (haveCountDownConfig) {
                        showSuccessAction(
                            requireContext().resources.getString(R.string.count_down_config_cannot_be_changed),
                            true
                        ) {}
                        requireView().findViewById<SwitchButton>(R.id.switch_action).isChecked = !requireView().findViewById<SwitchButton>(R.id.switch_action).isChecked
                    }
                }
            })
        requireView().findViewById<SwitchButton>(R.id.switch_action)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        if (haveCountDownConfig) {
                            showSuccessAction(
                                requireContext().resources.getString(R.string.count_down_config_cannot_be_changed),
                                true
                            ) {}
                        }
                    }
                    return haveCountDownConfig
                }
            })
    }

    /**
     * A pull re-fetches the config unless a request is loading, in which case the spinner is
     * stopped at once.
     */
    private fun initSwipeRefresh() {
        this.setupSwipeRefresh(requireView().findViewById(R.id.swipe_refresh))
        if (requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh) != null) {
            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        if (requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.type != CircleProgressBarView.TYPE.LOADING) {
                            // View data is reloaded only when no config is known yet, so a running
                            // countdown's counters and ring are not rebuilt from the stored
                            // config.
                            getCountDownConfigFromAPI(
                                true,
                                !haveCountDownConfig,
                                true
                            )
                        } else {
                            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)
                                ?.isRefreshing = false
                        }
                    }
                })
        }
    }

    /**
     * CREATE builds a fresh entity from the current value, totalSecond formatted as HH:mm and
     * active true; STATUS sends an empty entity. Pause, resume and delete keep whatever entity the
     * previous call left, so they carry the last value and timer. Every command ends with its type
     * and this channel.
     */
    private fun createDataConfig(command: String) {
        if (command == CountdownObject.COMMAND_CREATE) {
            val countdownEntity = CountdownEntity()
            countdownEntity.value = getValueString()
            countdownEntity.timer =
                TimeConvertUtils.convertSecondToTimeString(totalSecond, "HH:mm")
            countdownEntity.active = true
            values.command = CountdownObject()
            values.command?.countdown = countdownEntity
        } else if (command == CountdownObject.COMMAND_STATUS) {
            values.command = CountdownObject()
            values.command?.countdown = CountdownEntity()
        }
        if (values.command == null) {
            values.command = CountdownObject()
        }
        if (values.command?.countdown == null) {
            values.command?.countdown = CountdownEntity()
        }
        values.command?.command_type = command
        values.command?.countdown?.channel = channel
    }

    /**
     * Asks the device for its live countdown state. The returned data is the transaction code,
     * saved as status_trans_code and tagged with the status error text so the snapshot or a
     * failure for it is recognised; error and failure replies are ignored.
     */
    private fun getStatusConfigFromAPI() {
        if (!isAdded) return
        createDataConfig(CountdownObject.COMMAND_STATUS)
        vModel?.getStatusDeviceCountDown(requireActivity(),
            values,
            deviceParent,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    if (response != null) {
                        status_trans_code = response.data as String
                        LogUtils.e("Countdown get status transcode =  $status_trans_code")
                        mapTransCode[status_trans_code] = errorStatusDevice
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                }

                override fun failure(strApiName: String?, message: String?) {
                }

            })
    }

    /**
     * Fetches the device's plan configs and uses the first one whose channel matches and that is a
     * countdown. showLoading puts the ring in LOADING first, loadDataToView controls whether the
     * config refills the view, and loadStatusIfNeed requests a live status afterwards.
     */
    internal fun getCountDownConfigFromAPI(showLoading: Boolean = false, loadDataToView: Boolean = true, loadStatusIfNeed: Boolean = true) {
        if (!isAdded) return
        if (showLoading) {
            requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
                requireActivity().resources.getString(R.string.processing)

            requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
                CircleProgressBarView.TYPE.LOADING, loadingTime, loadingTry
            )
        }
        vModel?.getDeviceCountDown(requireActivity(),
            deviceParent?.deviceToken ?: "getCountDownConfigFromAPI_deviceToken_null",
            object : OnPlanDeviceListener<CountDownDataConfig> {
                override fun onCompleted(value: PlanData<CountDownDataConfig>) {
                    if (!isAdded) return
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)
                        ?.isRefreshing = false
                    // A matching config that is deleted still sets haveConfig, so neither the view
                    // load nor the reset below runs for it.
                    var haveConfig = false
                    for (countDownDataConfig in (value.data
                        ?: emptyList())) {
                        if (!isAdded) return
                        if (countDownDataConfig.config?.channel == channel
                            && countDownDataConfig.isCountDownConfig()) {
                            haveConfig = true
                            countDownDataConfig.apply {
                                if (!isDeleted()) {
                                    if (loadDataToView)
                                        loadViewFromConfig(countDownDataConfig)

                                    // Buttons follow the stored state: paused shows Resume,
                                    // resumed shows Pause, and a freshly created one shows Pause
                                    // only above 60 seconds left, else the gray pause.
                                    if (isPause()) {
                                        showResumeButton()
                                    } else if (isResume()) {
                                        showPauseButton()
                                    } else if (isCreate()) {
                                        if (currentSecond > 60) {
                                            showPauseButton()
                                        } else {
                                            showGrayPauseButton()
                                        }
                                    }

                                    if (loadStatusIfNeed)
                                        getStatusConfigFromAPI()
                                }
                            }
                            break
                        }
                    }
                    // No matching config: the screen returns to the no-countdown state via
                    // resetAllView.
                    if (!haveConfig) {
                        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
                            TimeConvertUtils.convertSecondToTimeString(currentSecond)
                        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
                            CircleProgressBarView.TYPE.PROCESS, 0, 0
                        )
                        resetAllView()
                    }
                }

                override fun onError(nameApi: String, message: String) {
                    if (!isAdded) return
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)
                        ?.isRefreshing = false
                    // Only a load that showed the loading ring resets the view; silent reloads
                    // after a failed action leave it as the fail handler set it.
                    if (showLoading) {
                        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
                            TimeConvertUtils.convertSecondToTimeString(currentSecond)
                        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
                            CircleProgressBarView.TYPE.PROCESS, 0, 0
                        )
                        resetAllView()
                    }
                }
            })
    }

    /**
     * Setting haveCountDownConfig locks the switch, the percentage options and the time picker. An
     * already counting currentSecond, for example from onProgressCountDown or a status snapshot, is kept;
     * otherwise the ring starts full. The text always shows the total.
     */
    private fun loadViewFromConfig(dataItem: CountDownDataConfig) {
        if (!isAdded) return
        haveCountDownConfig = true
        if (isCurtainDevice()) {
            // A config value naming 25, 50, 75 or 100 selects that option; anything else selects
            // 0.
            setPercentageSelected(dataItem.config?.value ?: "")
        } else {
            if (requireView().findViewById<SwitchButton>(R.id.switch_action) != null) {
                requireView().findViewById<SwitchButton>(R.id.switch_action)?.isChecked =
                    dataItem.config?.value == "ON"
            }
        }
        totalSecond = TimeConvertUtils.convertTimeStringToSecond(dataItem.config?.timer ?: "00:00", "HH:mm").toInt()
        if (currentSecond == 0) {
            currentSecond = totalSecond
        }
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(totalSecond)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.prepare(currentSecond, totalSecond)
    }

    /**
     * Starts a countdown. It returns false without sending when needIgnoreReceiveDataFromMQTT is
     * true or no duration was picked. On REST success the inputs lock and the code is tagged as a
     * create, but the ring only starts once handleMQTTSuccess sees the success for that code.
     */
    private fun handleCreateCountDown(): Boolean {
        if (needIgnoreReceiveDataFromMQTT()) {
            return false
        }
        if (totalSecond <= 0) {
            showErrorMessage(context,getString(R.string.please_choose_time_before_start))
            return false
        }

        this.showProcessDialog()

        createDataConfig(CountdownObject.COMMAND_CREATE)
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            requireActivity().resources.getString(R.string.processing)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
            CircleProgressBarView.TYPE.LOADING, loadingTime, loadingTry
        )

        return vModel?.createNewPlanConfig(
            requireActivity(),
            values,
            deviceParent,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    haveCountDownConfig = true
                    mapTransCode[response?.data as String] = errorCreateDevice
                    this@CountdownFragment.handleAPISendCommand(TYPE_CREATE)
                    dismissProcessDialogDelay(1000)
                }

                override fun error(strApiName: String?, error: String?) {
                    this@CountdownFragment.createCountDownFail(error)
                    dismissProcessDialogDelay(1000)
                }

                override fun failure(strApiName: String?, message: String?) {
                    this@CountdownFragment.createCountDownFail()
                    dismissProcessDialogDelay(1000)
                }
            }) ?: false
    }

    /**
     * Pauses the running countdown; like resume and cancel it shows the process dialog and loading
     * ring, tags the returned code and lets the MQTT result move the ring. An error reply resets
     * the screen and reloads the config, while a failure reply only reopens Pause and ends the
     * loading ring.
     */
    private fun handlePauseCountDown(): Boolean {
        this.showProcessDialog()

        createDataConfig(CountdownObject.COMMAND_PAUSE)
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            requireActivity().resources.getString(R.string.processing)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
            CircleProgressBarView.TYPE.LOADING, loadingTime, loadingTry
        )
        return vModel?.updateCountDownConfig(
            requireActivity(),
            values,
            deviceParent,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    mapTransCode[response?.data as String] = errorPauseDevice
                    this@CountdownFragment.handleAPISendCommand(TYPE_PAUSE)
                    dismissProcessDialogDelay(1000)
                }

                override fun error(strApiName: String?, error: String?) {
                    this@CountdownFragment.pauseCountDownFail(error)
                    dismissProcessDialogDelay(1000)
                }

                override fun failure(strApiName: String?, message: String?) {
                    canPause = true
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                        ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
                    dismissProcessDialogDelay(1000)
                }
            }) ?: false
    }

    /**
     * Same flow as pause for resume; an error reply goes through resumeCountDownFail, a failure
     * reply reopens Resume.
     */
    private fun handleResumeCountDown(): Boolean {
        this.showProcessDialog()

        createDataConfig(CountdownObject.COMMAND_RESUME)
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            requireActivity().resources.getString(R.string.processing)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
            CircleProgressBarView.TYPE.LOADING, loadingTime, loadingTry
        )
        return vModel?.updateCountDownConfig(
            requireActivity(),
            values,
            deviceParent,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    mapTransCode[response?.data as String] = errorResumeDevice
                    this@CountdownFragment.handleAPISendCommand(TYPE_RESUME)
                    dismissProcessDialogDelay(1000)
                }

                override fun error(strApiName: String?, error: String?) {
                    this@CountdownFragment.resumeCountDownFail(error)
                    dismissProcessDialogDelay(1000)
                }

                override fun failure(strApiName: String?, message: String?) {
                    canResume = true
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                        ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
                    dismissProcessDialogDelay(1000)
                }
            }) ?: false
    }

    /**
     * Deletes the countdown. On REST success the inputs unlock at once, while the ring stops when
     * handleMQTTSuccess sees the cancel result.
     */
    private fun handleCancelCountDown(): Boolean {
        this.showProcessDialog()

        totalSecond = 0
        createDataConfig(CountdownObject.COMMAND_DELETE)
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            requireActivity().resources.getString(R.string.processing)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.setType(
            CircleProgressBarView.TYPE.LOADING, loadingTime, loadingTry
        )
        return vModel?.deleteCountDownConfig(
            requireActivity(),
            values,
            deviceParent,
            object : ApiResponseListener<BaseResponse<Any>> {

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    haveCountDownConfig = false
                    mapTransCode[response?.data as String] = errorCancelDevice
                    this@CountdownFragment.handleAPISendCommand(TYPE_STOP)
                    dismissProcessDialogDelay(1000)
                }

                override fun error(strApiName: String?, error: String?) {
                    this@CountdownFragment.cancelCountDownFail(error)
                    dismissProcessDialogDelay(1000)
                }

                override fun failure(strApiName: String?, message: String?) {
                    canCancel = true
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                        ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
                    dismissProcessDialogDelay(1000)
                }
            }) ?: false
    }

    /**
     * Deletes the countdown without dialog or loading ring, and does not record its transaction
     * code, so onDeviceOtherDisplayValue skips MQTT results carrying it; errors and failures still
     * reset the screen through cancelCountDownFail.
     */
    internal fun cancelCountDownWithoutLoadingProgress() {
        totalSecond = 0
        createDataConfig(CountdownObject.COMMAND_DELETE)
        vModel?.deleteCountDownConfig(
            requireActivity(),
            values,
            deviceParent,
            object : ApiResponseListener<BaseResponse<Any>> {

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    haveCountDownConfig = false
                    this@CountdownFragment.handleAPISendCommand(TYPE_STOP)
                }

                override fun error(strApiName: String?, error: String?) {
                    cancelCountDownFail(error)
                }

                override fun failure(strApiName: String?, message: String?) {
                    cancelCountDownFail()
                }
            })
    }

    /**
     * The four fail helpers share one path: reset the screen, show the server error or the
     * action's default text, then reload the config silently to restore the stored state.
     */
    private fun createCountDownFail(error: String? = null) {
        if (!isAdded) return
        this.resetAllView()
        showErrorMessage(context, error?.toString() ?: errorCreateDevice)
        getCountDownConfigFromAPI()
    }

    private fun pauseCountDownFail(error: String? = null) {
        if (!isAdded) return
        this.resetAllView()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(currentSecond)
        showErrorMessage(context, error?.toString() ?: errorPauseDevice)
        getCountDownConfigFromAPI()
    }

    private fun resumeCountDownFail(error: String? = null) {
        if (!isAdded) return
        this.resetAllView()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(currentSecond)
        showErrorMessage(context, error?.toString() ?: errorResumeDevice)
        getCountDownConfigFromAPI()
    }

    private fun cancelCountDownFail(error: String? = null) {
        if (!isAdded) return
        this.resetAllView()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(currentSecond)
        showErrorMessage(context, error?.toString() ?: errorCancelDevice)
        getCountDownConfigFromAPI()
    }

    /**
     * With the inputs locked or the ring busy, the tap only shows the cannot-change notice.
     */
    private fun handleClickPercentage(id: Int? = 0) {
        if (!haveCountDownConfig
            && (
                    requireView().findViewById<CircleProgressBarView>(R.id.progress_bar).state == CircleProgressBarView.STATE.PREPARE
                            || requireView().findViewById<CircleProgressBarView>(R.id.progress_bar).state == CircleProgressBarView.STATE.STOP
                    )
            && requireView().findViewById<CircleProgressBarView>(R.id.progress_bar).type != CircleProgressBarView.TYPE.LOADING
        ) {
            when (id) {
                R.id.select_25 -> setPercentageSelected("25")
                R.id.select_50 -> setPercentageSelected("50")
                R.id.select_75 -> setPercentageSelected("75")
                R.id.select_100 -> setPercentageSelected("100")
                else -> setPercentageSelected()
            }
        } else {
            showSuccessAction(
                requireContext().resources.getString(R.string.count_down_config_cannot_be_changed),
                true
            ) {}
        }
    }

    /**
     * Keeps exactly one option selected; an empty or unknown value selects 0.
     */
    private fun setPercentageSelected(percent: String = "") {
        when (percent) {
            "25" -> {
                requireView().findViewById<TextView>(R.id.txt_select_0).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_25).isSelected = true
                requireView().findViewById<TextView>(R.id.txt_select_50).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_75).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_100).isSelected = false
            }

            "50" -> {
                requireView().findViewById<TextView>(R.id.txt_select_0).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_25).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_50).isSelected = true
                requireView().findViewById<TextView>(R.id.txt_select_75).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_100).isSelected = false
            }

            "75" -> {
                requireView().findViewById<TextView>(R.id.txt_select_0).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_25).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_50).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_75).isSelected = true
                requireView().findViewById<TextView>(R.id.txt_select_100).isSelected = false
            }

            "100" -> {
                requireView().findViewById<TextView>(R.id.txt_select_0).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_25).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_50).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_75).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_100).isSelected = true
            }

            else -> {
                requireView().findViewById<TextView>(R.id.txt_select_0).isSelected = true
                requireView().findViewById<TextView>(R.id.txt_select_25).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_50).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_75).isSelected = false
                requireView().findViewById<TextView>(R.id.txt_select_100).isSelected = false
            }
        }
    }

    /**
     * Only a create needs local follow-up: the sent value is shown again, Start is reopened and
     * both counters take the sent timer, so the ring starts full when the MQTT success arrives.
     * The other types change nothing here.
     */
    private fun handleAPISendCommand(type: String) {
        if (type == TYPE_CREATE) {
            this.handleMQTTValueFromSendCommand(values.command?.countdown?.value ?: "")
            canStart = true
            totalSecond =
                TimeConvertUtils.convertTimeStringToSecond(values.command?.countdown?.timer ?: "00:00", "HH:mm").toInt()
            currentSecond = totalSecond
        } else if (type == TYPE_PAUSE) {

        } else if (type == TYPE_RESUME) {

        } else if (type == TYPE_STOP) {

        }
    }

    /**
     * Handles a command echo: tags its code with the matching action text so the later result is
     * recognised, and fills counters from the echoed timer only where they are zero. Example: with
     * currentSecond 245, a resume echo whose timer is worth 600 seconds keeps 245; with
     * currentSecond 0 it becomes 600.
     */
    internal fun handleMQTTSendCommand(valuesMQTT: PlanMqttStatusEntity) {
        var time = TimeConvertUtils.convertTimeStringToSecond(valuesMQTT.countdown?.timer ?: "00:00", "HH:mm").toInt()
        when {
            valuesMQTT.isCmdCreate() -> {
                this.handleMQTTValueFromSendCommand(valuesMQTT.countdown?.value ?: "")
                mapTransCode[valuesMQTT.trans_code] = errorCreateDevice
                canStart = true
                totalSecond = if (totalSecond > 0) totalSecond else time
                currentSecond = if (currentSecond > 0) currentSecond else time
            }

            valuesMQTT.isCmdResume() -> {
                mapTransCode[valuesMQTT.trans_code] = errorResumeDevice
                currentSecond = if (currentSecond > 0) currentSecond else time
            }

            valuesMQTT.isCmdPause() -> {
                mapTransCode[valuesMQTT.trans_code] = errorPauseDevice
                currentSecond = if (currentSecond > 0) currentSecond else time
            }

            valuesMQTT.isCmdDelete() -> {
                mapTransCode[valuesMQTT.trans_code] = errorCancelDevice
                currentSecond = if (currentSecond > 0) currentSecond else time
            }

            // A failed echo shows the text recorded for its code, if any, without touching the
            // view.
            valuesMQTT.isFailed() -> {
                if (mapTransCode.containsKey(valuesMQTT.trans_code)) {
                    showErrorMessage(context, mapTransCode[valuesMQTT.trans_code].toString())
                }
            }

            valuesMQTT.isCmdStatus() -> {
            }
        }
    }

    /**
     * Applies a live status snapshot for this channel: secs replaces currentSecond when present
     * and active chooses between running and paused. totalSecond is left as is, so the ring keeps
     * its previous maximum.
     */
    private fun handleMQTTFromStatus(valuesMQTT: PlanMqttStatusEntity) {
        if (status_trans_code != valuesMQTT.trans_code) {
            return
        }

        val countdownStatusEntity = valuesMQTT.values?.get(channel)

        countdownStatusEntity?.let {
            currentSecond = it["secs"]?.toInt() ?: currentSecond
            val active = it["active"]?.toBoolean()
            this.resetBlockingButton()
            if (currentSecond > TimeConvertUtils.convertTimeStringToSecond("23:59", "HH:mm")) {
                // remaining time above 23:59 is not valid, cancel the countdown
                this.handleCancelCountDown()
            } else {
                haveCountDownConfig = true
                if (active == true) {
                    this.startCountDownView(currentSecond, totalSecond)
                } else {
                    this.pauseCountDownView(currentSecond, totalSecond, immediately = true)
                }
            }
        }
    }

    /**
     * Shows the failure text for a recorded code, with the plan error explanation unless
     * showMessageCode is false. A failed create or a missing config resets the whole screen; other
     * actions keep the current count in the text. The code is then forgotten and all buttons
     * reopen.
     */
    internal fun handleMQTTFail(valuesMQTT: PlanMqttStatusEntity, showMessageCode: Boolean = true) {
        if (mapTransCode.containsKey(valuesMQTT.trans_code)) {
            showErrorMessage(context, "${mapTransCode[valuesMQTT.trans_code]}\n"
                    + if (showMessageCode) this.planErrorMessage(valuesMQTT.code) else ""
            )
            if (mapTransCode[valuesMQTT.trans_code] != errorCreateDevice
                && mapTransCode[valuesMQTT.trans_code] != errorConfigNotFoundOnDevice
            ) {
                requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
                    TimeConvertUtils.convertSecondToTimeString(currentSecond)
            } else {
                this.resetAllView()
            }
            requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
                ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
            mapTransCode.remove(valuesMQTT.trans_code)
            this.resetBlockingButton()
        }
    }

    /**
     * Applies a confirmed action by its recorded text: create starts the ring, cancel stops it and
     * unlocks, pause and resume move the ring and reopen both buttons. An unknown code becomes the
     * text "null", matches no case and changes nothing. A non-empty code is removed afterwards.
     */
    internal fun handleMQTTSuccess(valuesMQTT: PlanMqttStatusEntity) {
        val statusTransCode = "${mapTransCode[valuesMQTT.trans_code]}"
        when (statusTransCode) {
            errorCreateDevice -> {
                this.startCountDownView(currentSecond, totalSecond)
                this.haveCountDownConfig = true
            }
            errorCancelDevice -> {
                this.stopCountDownView(0)
                haveCountDownConfig = false
                canCancel = true
            }
            errorPauseDevice -> {
                this.pauseCountDownView(currentSecond, totalSecond)
                canPause = true
                canResume = true
            }
            errorResumeDevice -> {
                this.resumeCountDownView(currentSecond, totalSecond)
                canResume = true
                canPause = true
            }
        }
        if (valuesMQTT.trans_code.isNotEmpty()) {
            mapTransCode.remove(valuesMQTT.trans_code)
        }
    }

    private fun handleMQTTValueFromSendCommand(value: String) {
        if (isCurtainDevice()) {
            setPercentageSelected(value)
        } else {
            requireView().findViewById<SwitchButton>(R.id.switch_action)
                ?.isChecked = value == "ON"
        }
    }

    /**
     * Prepares the ring with the given remaining and total seconds and starts it. If the normal
     * Pause button is showing and 60 seconds or less remain, the gray pause takes its place.
     */
    private fun startCountDownView(second: Int = 0, totalSecond: Int) {
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.prepare(second, totalSecond)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.start()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(second)

        if ((requireView().findViewById<Button>(R.id.btn_pause)?.visibility ?: View.GONE) == View.VISIBLE) {
            if (second <= 60) {
                showGrayPauseButton()
            }
        }
    }

    /**
     * immediately picks pauseImmediately over pause; handleMQTTFromStatus passes true for a paused
     * snapshot.
     */
    private fun pauseCountDownView(second: Int = 0, totalSecond: Int , immediately: Boolean = false) {
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.prepare(second, totalSecond)
        if (immediately)
            requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.pauseImmediately()
        else
            requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.pause()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(second)
    }

    /**
     * Prepares the ring at the given point and resumes it, showing the remaining time.
     */
    private fun resumeCountDownView(second: Int = 0, totalSecond: Int) {
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.prepare(second, totalSecond)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.resume()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(second)
    }

    /**
     * Clears both counters before stopping the ring; second only sets the text, and the one caller
     * passes 0.
     */
    private fun stopCountDownView(second: Int = 0) {
        currentSecond = 0
        totalSecond = 0
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)
            ?.setType(CircleProgressBarView.TYPE.PROCESS, 0, 0)
        requireView().findViewById<CircleProgressBarView>(R.id.progress_bar)?.stop()
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.text =
            TimeConvertUtils.convertSecondToTimeString(second)
    }

    /**
     * Reopens all four action buttons; called whenever a result settles or the screen resets.
     */
    internal fun resetBlockingButton() {
        canStart = true
        canPause = true
        canResume = true
        canCancel = true
    }
}
