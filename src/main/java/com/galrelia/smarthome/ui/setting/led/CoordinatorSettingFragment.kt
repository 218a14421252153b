/*
 * Lets the user edit a device's LED configuration (on and off colours, a vibration percentage,
 * three brightness levels, per-period brightness and the day-period time boundaries) and sends it
 * as one comma-joined command. Each editor dialog writes into a backing field or list, flags its
 * category in mMapChangeState and enables the save button. Saving builds the command on an IO
 * coroutine. It then sends the command over the openHAB REST API when a local address is stored,
 * and otherwise or on error through CoordinatorService. Incoming MQTT messages carrying this
 * device's token are parsed in UpdateStatusAsync and written back into the same lists and views.
 * initDevice must run once the view exists, because it creates the adapters before filling them.
 */
package com.galrelia.smarthome.ui.setting.led

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.CoordinatorService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandCoordinatorService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.ConfigLedLevel
import com.galrelia.smarthome.service.model.ConfigLedType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.setting.LedLevelSetting
import com.galrelia.smarthome.service.model.setting.TimeSetting
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.DeviceUtils.updateSlideLed
import com.galrelia.smarthome.ui.dialog.BaseConfigSwitchDialog
import com.galrelia.smarthome.ui.dialog.BrightnessLevelDialog
import com.galrelia.smarthome.ui.dialog.ConfigBrDialog
import com.galrelia.smarthome.ui.dialog.ConfigVibDialog
import com.galrelia.smarthome.ui.dialog.TimePickDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.SafeClickListener
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import retrofit2.Call

/**
 * Acts as its own click handler for the back and edit buttons, and reports the device and
 * dark-mode flag to DeviceBaseFragment through the two overrides below.
 */
class CoordinatorSettingFragment : DeviceBaseFragment() , View.OnClickListener {
    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    /**
     * Set only in initDevice from the "device_data" argument. It stays null when that argument is
     * missing, which makes doSendCmdSw and the MQTT retry return early.
     */
    private var mDevice: DeviceEntity? = null

    /**
     * Display rows for Low, Medium and High, in that order. They are built in initDefault, and
     * handleLogicLedLevel and updateLedLevel assert them non-null, so neither may run before
     * initDefault.
     */
    var mListLedLevel: MutableList<LedLevelSetting>? = null

    /**
     * Counts MQTT connection failures; the reconnect in onViewCreated is tried only while it is
     * below 3.
     */
    private var countFailMqttSW = 0

    private var mTimeDialog: TimePickDialog? = null
    private var mBrDialog: ConfigBrDialog? = null
    private var mCoordinatorService: ICommandService? = null
    private var mCommandService: ICommandCoordinatorService? = null
    private var mChooseColorDialog: ChooseColorLedFragment? = null
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    private var mSendCmdSwAsync: SendCommandSwAsync? = null
    /**
     * Colours painted on the two swatch buttons and sent on save. They start as green and red and
     * are replaced by the colour dialog or by parsed device config.
     */
    private var mColorOn = Color.GREEN
    private var mColorOff = Color.RED
    private var mVibDialog: ConfigVibDialog? = null
    private var mLedLevelDialog: BrightnessLevelDialog? = null
    /**
     * Vibration percentage shown in vib_value and passed to the command builder.
     */
    private var mVibValue = 100
    /**
     * Brightness for the Day, Evening and Night rows at indices 0, 1 and 2, matching the row order
     * of mListBr. A row click reads the index and the brightness dialog writes the same index.
     */
    private var mListValBr:ArrayList<Int> = arrayListOf(
        updateSlideLed(255f),
        updateSlideLed(128f),
        updateSlideLed(51f),
    )
    private var mListTime: MutableList<TimeSetting>? = null

    /**
     * Holds three periods as consecutive pairs: Day at 0 and 1, Evening at 2 and 3, Night at 4 and
     * 5. Shared boundaries are stored twice (1 equals 2, 3 equals 4, 5 equals 0), so the periods
     * chain round the clock, and the defaults give 6-18, 18-21 and 21-6. Every writer below
     * updates both copies of a boundary.
     */
    var mListValTime: ArrayList<Int> = arrayListOf<Int>(6,
    18, 18, 21, 21, 6)

    /**
     * Low, Medium and High values at indices 0, 1 and 2. The whole list goes to the level dialog
     * and to the command builder, and handleLogicLedLevel re-clamps it after each user edit.
     */
    var mListValLevel:ArrayList<Int> = arrayListOf(
        updateSlideLed(10f),
        updateSlideLed(128f),
        updateSlideLed(255f),
    )

    /**
     * Brightness rows whose time field holds the value as "N%" text, kept in step with mListValBr.
     */
    private var mListBr: MutableList<TimeSetting>? = null
    private var mBrAdapter: TimeAdapter? = null

    var mTimeAdapter: TimeAdapter? = null
    var mAdapterLedLevel: VibAdapter? = null

    private var mOpenHabService: AddDeviceOpenhabService? = null
    /**
     * Holds one flag per config category, set true by the matching dialog. Save proceeds only
     * while some flag is true, the whole map goes to the command builder, and a successful send
     * clears every flag.
     */
    private var mMapChangeState: HashMap<CoordinatorService.TypeLedConfig, Boolean>? = null

    companion object {

        /**
         * Stores the device under "device_data", the key initDevice reads back. Without it,
         * initDevice skips all setup.
         */
        fun newInstance(curtainDevice: DeviceEntity): CoordinatorSettingFragment {
            val fragment = CoordinatorSettingFragment()
            val args = Bundle()
            args.putSerializable("device_data", curtainDevice)
            // Set arguments
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Passed both to the command builder and to backFragment.
         */
        const val PERSIT = 1
    }

    /**
     * Runs before any view exists, so the change map and the services are ready when onViewCreated
     * wires the save button. The two service fields get separate CoordinatorService instances: one
     * is used for generating commands and the other for sending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
        setupMap()
        mCoordinatorService = CoordinatorService()
        mCommandService = CoordinatorService()
        mOpenHabService = AddDeviceOpenhabImpl(requireContext())

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_coordinator_setting,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consume touches so they do not reach the views below
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        // Save does nothing until some category is flagged changed; processSendCommand then moves
        // the work off the main thread.
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_save),
            SafeClickListener{
                if(isChangeValue()) {
                    processSendCommand()
                }
            })

        requireView().findViewById<FrameLayout>(R.id.fl_vib)?.setSafeOnClickListener {
            showDialogVib(mVibValue)
        }

        // On an MQTT failure the connection is torn down, and for the first three failures the
        // fallback MQTT path is restarted on the persistence topic. With a null mDevice the
        // handler returns before the counter is incremented.
        setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed{
            override fun onConnectFail() {
                MQTTServiceCommand.disconnect(context)
                stopDeviceMqttService()
                if (countFailMqttSW < 3) {
                    if (mDevice == null) return
                    startMQTTSw(
                        PersistenceService.getPersistenceTopic()
                    )
                }
                countFailMqttSW++
            }
        })

        // The background is set before initDevice builds the lists and starts MQTT.
        setupLayout()
        initDevice()
    }

    /**
     * Creates the six category flags, all false, only once; a later call keeps the existing flags.
     */
    private fun setupMap() {
        if (mMapChangeState == null) {
            mMapChangeState = hashMapOf(
                CoordinatorService.TypeLedConfig.ColorOn to false,
                CoordinatorService.TypeLedConfig.ColorOff to false,
                CoordinatorService.TypeLedConfig.Vib to false,
                CoordinatorService.TypeLedConfig.Time to false,
                CoordinatorService.TypeLedConfig.LedLevel to false,
                CoordinatorService.TypeLedConfig.LedIntensity to false,
            )
        }
    }


    /**
     * Launches a coroutine and runs command building and sending on Dispatchers.IO; the returned
     * Job is not stored.
     */
    private fun processSendCommand(): Job = launch {
        withContext(Dispatchers.IO) {
            sendCommand()
        }
    }

    /**
     * Builds the command list from all current values plus the change map, joins it with commas
     * and hands it to handleCommand. A lost internet connection, or an empty result (a null
     * command service also yields an empty list), is reported on the main thread after dismissing
     * the progress dialog. Success and send errors are reported by the send callbacks instead.
     */
    suspend fun sendCommand() {
        val cmd = mCommandService?.generateCommandCoordinator(mListValLevel,mListValBr, mListValTime,mVibValue,PERSIT,
            AppUtils.hex2RgbWithoutAlpha(mColorOn), AppUtils.hex2RgbWithoutAlpha(mColorOff),mMapChangeState) ?: arrayListOf()

        var error = false
        var msg = ""
        if (!isConnectedInternet) {
            error = true
            msg = getString(R.string.internet_disconnected)
        } else {
            // For example, a builder result of ["a","b"] becomes "a,b", while an empty list
            // becomes "" and is treated as a service error.
            val cmdMsg = cmd.joinToString(separator = ",")
            LogUtils.d("Cmd config led: $cmdMsg")
            if (cmdMsg.isNotEmpty()) {
                handleCommand(cmdMsg)
            } else {
                error = true
                msg = getString(R.string.service_error)
            }

        }
        withContext(Dispatchers.Main){
            if (error) {
                dismissProcessDialog()
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            }
        }
    }

    /**
     * Clears every change flag, so the next save needs a fresh edit; only the two send-success
     * callbacks call it.
     */
    fun resetStateChange() {
        if (mMapChangeState == null || mMapChangeState!!.isEmpty()) return

        for (entry in mMapChangeState!!) {
            entry.setValue(false)
        }
    }

    /**
     * Fills the three display lists with default rows and hands them to their adapters. The
     * adapters are null unless the setup methods ran first, and in that case the rows are built
     * but never shown. The brightness and time defaults mirror the starting values of mListValBr
     * and mListValTime.
     */
    private fun initDefault() {
        mListLedLevel = mutableListOf(
            LedLevelSetting(
                ConfigLedLevel.Low, getString(R.string.low), updateSlideLed(10f)
            ),
            LedLevelSetting(
                ConfigLedLevel.Medium, getString(R.string.medium), updateSlideLed(128f)
            ),
            LedLevelSetting(
                ConfigLedLevel.High, getString(R.string.high), updateSlideLed(255f)
            )
        )
        LogUtils.s("BrightnessLevelDialog initDefault: $mListLedLevel")
        mAdapterLedLevel?.addDatas(mListLedLevel!!)

        mListBr =
            mutableListOf(
                TimeSetting(ConfigLedType.Day, getString(R.string.morning), "${updateSlideLed(255f)}%"),
                TimeSetting(ConfigLedType.Evening, getString(R.string.evening), "${updateSlideLed(128f)}%"),
                TimeSetting(ConfigLedType.Night, getString(R.string.night), "${updateSlideLed(51f)}%")
            )
        mBrAdapter?.addDatas(mListBr!!)

        mListTime = mutableListOf(
            TimeSetting(ConfigLedType.Day, getString(R.string.morning),  "06:00 - 18:00"),
            TimeSetting(ConfigLedType.Evening, getString(R.string.evening),  "18:00 - 21:00"),
            TimeSetting(ConfigLedType.Night, getString(R.string.night),  "21:00 - 06:00")
        )
        mTimeAdapter?.addDatas(mListTime!!)
    }

    /**
     * Changes the background only in night mode; the light theme keeps the layout's own
     * background.
     */
    private fun setupLayout() {
        if (isNightMode) {
            requireView().findViewById<ConstraintLayout>(R.id.template_root)
                ?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }

    }

    /**
     * Tapping row N opens the brightness dialog with mListValBr[N], so the row order must match
     * that list's Day, Evening, Night order.
     */
    private fun setupBrightness() {
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_br)?.layoutManager = manager

        mBrAdapter = TimeAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_br)?.adapter = mBrAdapter

        mBrAdapter?.setItemClickListener(object : TimeAdapter.ItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                if (mBrAdapter != null) {
                    (mBrAdapter!!).getItem(position)?.let {
                        val valBr = mListValBr[position]
                        showDialogBr(it, valBr)
                    }
                }
            }
        })
    }

    /**
     * Row N takes its two values from mListValTime[2N] and [2N+1]. For Evening (N=1) those are
     * indices 2 and 3, which hold 18 and 21 by default.
     */
    private fun setupTime() {
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_time)?.layoutManager = manager
        mTimeAdapter = TimeAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_time)?.adapter = mTimeAdapter
        mTimeAdapter?.setItemClickListener(object : TimeAdapter.ItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                if (mTimeAdapter != null) {
                    (mTimeAdapter!!).getItem(position)?.let {
                        val valTimeOn = mListValTime[2*position]
                        val valTimeOff = mListValTime[2*position + 1]
                        showDialogTime(it, valTimeOn, valTimeOff)
                    }
                }
            }
        })
    }

    /**
     * Tapping a level row opens the level dialog for that row's LedLevelSetting.
     */
    private fun setupLedLevel() {
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_led_level)?.layoutManager = manager
        mAdapterLedLevel = VibAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_led_level)?.adapter = mAdapterLedLevel
        mAdapterLedLevel?.setItemClickListener(object : VibAdapter.ItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                if (mAdapterLedLevel != null) {
                    (mAdapterLedLevel!!).getItem(position)?.let {
                        showDialogLedLevel(it)
                    }
                }
            }

        })
    }

    /**
     * Drops the colour dialog reference so it is not kept past the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mChooseColorDialog = null
    }

    /**
     * Requests cancellation of the status-update and send tasks still held, then drops the
     * references.
     */
    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null

        mSendCmdSwAsync?.cancel(true)
        mSendCmdSwAsync = null

    }

    /**
     * Handles only back and edit; any other id is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(PERSIT)
            R.id.btn_edit -> {
                handleEditAction()
            }
        }
    }

    /**
     * Does nothing without the device argument. The setup methods must create the adapters before
     * initDefault fills them. initColor then wires the swatches and initParam paints the default
     * colours. Status and the MQTT subscription come last, so incoming config lands on lists that
     * already exist.
     */
    private fun initDevice() {

        val dataFromBundle =
            arguments?.getSerializable("device_data") as DeviceEntity?
        if (dataFromBundle != null) {
            mDevice = dataFromBundle
            // A destroyed fragment stops here, with the device stored but no view work done.
            if (isDestroyed) return
            setupLedLevel()
            setupBrightness()
            setupTime()
            initDefault()
            initColor()
            setTitle(requireView().findViewById(R.id.title_bar),getString(R.string.config_led))


            initParam()
            updateStatus(
                mDevice!!.isDisconnected, mDevice!!.status
            )
            setTopic(PersistenceService.getPersistenceTopic())
        }
    }

    /**
     * Records which swatch opened the colour dialog, so its single callback updates the right
     * colour and flag.
     */
    private var isOnColor: Boolean = true

    /**
     * Both buttons share one Bundle. Each click overwrites its "color" entry and creates a fresh
     * dialog seeded with the current on or off colour.
     */
    private fun initColor() {
        val args = Bundle()
        requireView().findViewById<AppCompatButton>(R.id.color_on)?.setOnClickListener {
            isOnColor = true
            mChooseColorDialog = null
            mChooseColorDialog = ChooseColorLedFragment()
            args.putInt("color", mColorOn)
            mChooseColorDialog?.arguments = args
            showDialogColor()
        }

        requireView().findViewById<AppCompatButton>(R.id.color_off)?.setOnClickListener {
            isOnColor = false
            mChooseColorDialog = null
            mChooseColorDialog = ChooseColorLedFragment()
            args.putInt("color", mColorOff)
            mChooseColorDialog?.arguments = args
            showDialogColor()
        }
    }

    /**
     * The picked colour recolours the swatch and flags ColorOn or ColorOff according to isOnColor.
     * Setting isCancelable to false after show stops the back key and outside touches from
     * dismissing the dialog.
     */
    private fun showDialogColor() {

        mChooseColorDialog?.setColorSelection(object :
            ChooseColorLedFragment.ColorChooseSelection {
            override fun onColorSelected(color: Int) {
                if(isOnColor) {
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.ColorOn,true)
                    enableButton()
                    updateColorOn(color, true)
                } else {
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.ColorOff,true)
                    enableButton()
                    updateColorOff(color, true)
                }
            }

        })

        mChooseColorDialog?.show(childFragmentManager, "Color")
        mChooseColorDialog?.isCancelable = false
    }

    /**
     * Confirming shows the value as "N%", stores it in mVibValue and flags Vib.
     */
    private fun showDialogVib(value: Int) {
        mVibDialog = null
        mVibDialog = ConfigVibDialog.newInstance(getString(R.string.setup_vib), value)
        mVibDialog?.setOnConfirmListener(object : BaseConfigSwitchDialog.OnConfirmListener {
            override fun onConfirmed(valueConfirmed: Int, mode: String) {
                requireView().findViewById<TextView>(R.id.vib_value)?.text = "${valueConfirmed}%"
                mVibValue = valueConfirmed
                mMapChangeState?.set(CoordinatorService.TypeLedConfig.Vib,true)
                enableButton()
            }

        })
        mVibDialog?.show(childFragmentManager, "vib")
    }


    /**
     * The dialog receives all three level values. On confirm, the returned level string picks the
     * index to write (Low 0, Medium 1, High 2), and updateListLevel then re-clamps all three. An
     * unmatched string writes nothing but still triggers the re-clamp.
     */
    private fun showDialogLedLevel(data: LedLevelSetting) {
        mLedLevelDialog = null
        mLedLevelDialog = BrightnessLevelDialog.newInstance(
            data.title, data.type.value, data.value, mListValLevel
        )
        mLedLevelDialog?.setOnConfirmListener(object : BrightnessLevelDialog.OnConfirmListener {
            override fun onConfirmed(valueConfirmed: Int, level: String) {
                if (level == ConfigLedLevel.Low.value) {
                    mListValLevel[0] = valueConfirmed
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.LedLevel,true)
                    enableButton()
                } else if (level == ConfigLedLevel.Medium.value) {
                    mListValLevel[1] = valueConfirmed
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.LedLevel,true)
                    enableButton()
                } else if (level == ConfigLedLevel.High.value) {
                    mListValLevel[2] = valueConfirmed
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.LedLevel,true)
                    enableButton()
                }
                updateListLevel()
            }
        })
        mLedLevelDialog?.show(childFragmentManager, "ledlevel")
    }

    /**
     * Clamps all levels and refreshes every row, because one edit can shift its neighbours.
     */
    private fun updateListLevel() = launch {
        handleLogicLedLevel(mListValLevel)
        mAdapterLedLevel?.notifyDataSetChanged()
    }

    /**
     * Forces Low into 1..50, Medium to at least Low+20 and at most 75, and High to at least
     * Medium+20 and at most 100. Since Low is at most 50, the caps never break the 20-point gaps.
     * Example: 60, 70, 80 becomes 50, 70, 90. The results always go to mListValLevel and the
     * display rows, whatever list is passed in.
     */
    fun handleLogicLedLevel(list: MutableList<Int>) {
        var val0 = list[0]
        var val1 = list[1]
        var val2 = list[2]

        if (val0 < 1) val0 = 1

        if (val0 > 50) val0 = 50


        if (val1 < val0 + 20) val1 = val0 + 20

        if (val1 > 75) val1 = 75


        if (val2 < val1 + 20) val2 = val1 + 20
        if (val2 > 100) val2 = 100

        mListValLevel[0] = val0
        mListValLevel[1] = val1
        mListValLevel[2] = val2

        mListLedLevel!![0].value = val0
        mListLedLevel!![1].value = val1
        mListLedLevel!![2].value = val2
    }


    /**
     * The dialog starts from the period's two stored values. On confirm, the mode decides which
     * indices change: Day writes its first callback value to 0 and 5 and its second to 1 and 2.
     * Evening writes 1-2 and 3-4, and Night writes 3-4 and 5-0. Example: Day confirmed with 7 and
     * 17 turns 6,18,18,21,21,6 into 7,17,17,21,21,7.
     */
    private fun showDialogTime(data: TimeSetting, valueOn: Int, valueOff:Int) {
        mTimeDialog = null
        mTimeDialog = TimePickDialog.newInstance(
            data.title, data.type.value, valueOn, valueOff
        )
        mTimeDialog?.setOnConfirmListener(object : TimePickDialog.OnConfirmListener {
            override fun onConfirmed(
                valueConfirmedOff: Int, valueConfirmedOn: Int, mode: String
            ) {
                if (mode == ConfigLedType.Day.value) {
                    // The new first value may not equal index 4, the start of Night's shown range,
                    // and CoordinatorService must accept the pair. A rejection shows an error and
                    // returns before anything is written or relabelled.
                    if (valueConfirmedOff == mListValTime[4] || !isTimeSumValid(mode,valueConfirmedOff,valueConfirmedOn)) {
                        showErrorTimeout()
                        return
                    }
                    mListValTime[0] = valueConfirmedOff
                    mListValTime[1] = valueConfirmedOn

                    mListValTime[2] = valueConfirmedOn
                    mListValTime[5] = valueConfirmedOff
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.Time,true)
                    enableButton()
                }

                else if (mode == ConfigLedType.Evening.value) {
                    // The same check applies, here against index 0, the start of Day's shown
                    // range.
                    if (valueConfirmedOff == mListValTime[0] || !isTimeSumValid(mode,valueConfirmedOff,valueConfirmedOn)) {
                        showErrorTimeout()
                        return
                    }
                    mListValTime[1] = valueConfirmedOff
                    mListValTime[2] = valueConfirmedOff

                    mListValTime[3] = valueConfirmedOn
                    mListValTime[4] = valueConfirmedOn
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.Time,true)
                    enableButton()
                }

                else if (mode == ConfigLedType.Night.value) {
                    // The same check applies, here against index 2, the start of Evening's shown
                    // range.
                    if (valueConfirmedOff == mListValTime[2] || !isTimeSumValid(mode,valueConfirmedOff,valueConfirmedOn)) {
                        showErrorTimeout()
                        return
                    }
                    mListValTime[3] = valueConfirmedOff
                    mListValTime[4] = valueConfirmedOff

                    mListValTime[5] = valueConfirmedOn
                    mListValTime[0] = valueConfirmedOn
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.Time,true)
                    enableButton()
                }
                // Runs for every accepted mode, and also for an unmatched mode, which changed
                // nothing.
                updateListTime()

            }

        })
        mTimeDialog?.show(childFragmentManager, "Time")
    }

    /**
     * Passes the mode, both new values and the current, not yet updated, list to
     * CoordinatorService for the check.
     */
    private fun isTimeSumValid(mode: String, timeof : Int, timeon : Int) : Boolean {
        return CoordinatorService.checkTimeSum24Hour(mode,timeof,timeon,mListValTime)
    }

    private fun showErrorTimeout(msg: String = getString(R.string.set_time_error)) {
        AppUtils.showAlertMsg(
            context, getString(R.string.notification),
            msg
        )
    }

    /**
     * Rebuilds the range labels and refreshes the whole list; updatePeriod also calls it after
     * device config arrives.
     */
    private fun updateListTime() = launch {
        handleLogicTime(mListValTime)
        mTimeAdapter?.notifyDataSetChanged()
    }

    /**
     * Labels use only the period starts at indices 0, 2 and 4, with each period ending where the
     * next begins, formatted as two-digit hours. Example: 7, 17 and 21 give "07:00 - 17:00",
     * "17:00 - 21:00" and "21:00 - 07:00". Results always go to mListTime, which must already
     * exist.
     */
    fun handleLogicTime(list: MutableList<Int>) {
        val timeMorningOff = list[0]
        val timeEveningOff = list[2]
        val timeNightOff = list[4]


        val timeMorningEstimatedOn = "${"%02d".format(timeMorningOff)}:00 - ${"%02d".format(timeEveningOff)}:00"
        val timeEveningEstimatedOn = "${"%02d".format(timeEveningOff)}:00 - ${"%02d".format(timeNightOff)}:00"
        val timeNightEstimatedOn = "${"%02d".format(timeNightOff)}:00 - ${"%02d".format(timeMorningOff)}:00"

        mListTime!![0].time = timeMorningEstimatedOn
        mListTime!![1].time = timeEveningEstimatedOn
        mListTime!![2].time = timeNightEstimatedOn
    }

    /**
     * Confirming stores the value at the mode's index (Day 0, Evening 1, Night 2), sets that row's
     * "N%" text, redraws only that row and flags LedIntensity. An unmatched mode changes nothing.
     */
    private fun showDialogBr(data: TimeSetting, value: Int) {
        mBrDialog = null
        mBrDialog = ConfigBrDialog.newInstance(
            data.title, data.type.value, value)

        mBrDialog?.setOnConfirmListener(object : BaseConfigSwitchDialog.OnConfirmListener {
            override fun onConfirmed(valueConfirmed: Int, mode: String) {
                if (mode == ConfigLedType.Day.value) {
                    mListValBr[0] = valueConfirmed
                    mListBr!![0].time = "${valueConfirmed}%"
                    updateAdapterBr(0)
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.LedIntensity,true)
                    enableButton()
                }
                else if (mode == ConfigLedType.Evening.value) {
                    mListValBr[1] = valueConfirmed
                    mListBr!![1].time = "${valueConfirmed}%"
                    updateAdapterBr(1)
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.LedIntensity,true)
                    enableButton()
                }
                else if (mode == ConfigLedType.Night.value) {
                    mListValBr[2] = valueConfirmed
                    mListBr!![2].time = "${valueConfirmed}%"
                    updateAdapterBr(2)
                    mMapChangeState?.set(CoordinatorService.TypeLedConfig.LedIntensity,true)
                    enableButton()
                }
            }
        })

        mBrDialog?.show(childFragmentManager, "Br")
    }

    private fun updateAdapterBr(pos: Int) {
        mBrAdapter?.notifyItemChanged(pos)
    }

    /**
     * Paints green and red first, then passes empty colour strings to the parsers, which keep the
     * same defaults. The catch restores those defaults if parsing throws.
     */
    private fun initParam() {
        updateColorOn(Color.GREEN)
        updateColorOff(Color.RED)
        val ledColorOn:String? = ""
        val ledColorOff:String? = ""
        try {
            handleInitColorOn(ledColorOn)
            handleInitColorOff(ledColorOff)
        } catch (e: NumberFormatException) {
            updateColorOn(Color.GREEN)
            updateColorOff(Color.RED)
        }
    }

    /**
     * Expects space-separated red, green and blue numbers such as "255 128 0". Blank input, or
     * fewer than three parts, falls back to green, and extra parts are ignored. A non-numeric part
     * throws NumberFormatException before any colour is set.
     */
    @Throws(NumberFormatException::class)
    private fun handleInitColorOn(ledColorOn: String?) {
        if (ledColorOn.isNullOrBlank()) {
            updateColorOn(Color.GREEN)
        } else {
            val arrColor = ledColorOn.split(" ")
            if (arrColor.size < 3) {
                updateColorOn(Color.GREEN)
                return
            }
            updateColorOn(Color.rgb(arrColor[0].toInt(), arrColor[1].toInt(), arrColor[2].toInt()))
        }
    }

    /**
     * Parses the same way as handleInitColorOn, falling back to red.
     */
    @Throws(NumberFormatException::class)
    private fun handleInitColorOff(ledColorOff: String?) {
        if (ledColorOff.isNullOrBlank()) {
            updateColorOff(Color.RED)
        } else {
            val arrColor = ledColorOff.split(" ")
            if (arrColor.size < 3) {
                updateColorOff(Color.RED)
                return
            }
            updateColorOff(Color.rgb(arrColor[0].toInt(), arrColor[1].toInt(), arrColor[2].toInt()))
        }
    }

    /**
     * Registers the topic with the response service, when one exists, before starting MQTT on it.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * With a stored openHAB address and openHAB available, it connects, or just subscribes if
     * already connected. Otherwise, including when the address is empty, it uses the fallback MQTT
     * path.
     */
    private fun startMQTT(vararg topics: String) {
        if (isDestroyed) return
        val ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")

        if (!TextUtils.isEmpty(ip) && isOpenHabAvailable()) {
            if (!isMqttConnected()) {
                startConnectMQTT(ip, false, *topics)
            } else {
                subscribeTopic(*topics)
            }
        } else {
            startMQTTSw(*topics)
        }
    }

    /**
     * Stores both flags on the device and hides the root layout while disconnected. INVISIBLE
     * keeps the layout's space, so nothing else shifts.
     */
    fun updateStatus(
        disconnected: Boolean, status: String?
    ) {
        if (isDestroyed) return
        if (mDevice != null) {
            mDevice!!.isDisconnected = disconnected
        }
        if (mDevice != null) {
            mDevice!!.status = status
        }
        requireView().findViewById<ConstraintLayout>(R.id.root)?.visibility =
            if (disconnected) View.INVISIBLE else View.VISIBLE

        updateStateDisconnected(disconnected, null)


    }

    /**
     * Sends through the first command channel linked to the device. No device, no links or an
     * empty first name shows a service error instead.
     */
    private fun handleCommand(cmd: String) {
        val channelsName: List<String>? = getDevice()?.itemChannelLinkClass?.command



        val channelName = if ((channelsName.isNullOrEmpty())) null else channelsName[0]
        if (channelName.isNullOrEmpty()) {
            showError(getString(R.string.service_error))
            return
        }
        doSendCmd(channelName, cmd)
    }



    /**
     * A stored openHAB address plus an available openHAB sends over the REST API, and any error or
     * failure retries once through doSendCmdSw. Without the address, the fallback is used
     * directly. REST success dismisses the progress dialog, reports success and clears the change
     * flags.
     */
    private fun doSendCmd(
        channelName: String, command: String
    ) {
        LogUtils.d("Command Coordinator Send: $command")
        val isSendDirect = PreferencesUtiles.getSpString(context, "openhab_ip", "");

        if (!TextUtils.isEmpty(isSendDirect) && openHabAvailable()) {
            val call: Call<Void> = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(
                channelName,
                command
            )

            ApiCallListener.callApi(
                activity,
                call,
                "SendCmd",
                object : ApiResponseListener<Void> {
                    override fun success(strApiName: String, response: Void?) {
                        dismissProcessDialog()
                        AppUtils.showAlertMsg(
                            context,
                            getString(R.string.notification),
                            getString(R.string.send_command_success)
                        )
                        resetStateChange()
                    }

                    override fun error(strApiName: String, error: String) {
                        doSendCmdSw(channelName, command)
                    }

                    override fun failure(strApiName: String, message: String) {
                        doSendCmdSw(channelName, command)
                    }
                })
        } else {
            doSendCmdSw(channelName, command)
        }
    }


    /**
     * Starts a new send task and replaces the held reference; it is skipped without a device.
     */
    private fun doSendCmdSw(
        channelName: String,
        command: String
    ) {
        if (mDevice == null) return
        mSendCmdSwAsync = SendCommandSwAsync(channelName, command, mDevice!!)
        mSendCmdSwAsync?.execute()
    }

    /**
     * Sends through the coordinator service on a background thread. Both callbacks dismiss the
     * progress dialog and show a message, and only success clears the change flags. With a null
     * service the task returns without any message.
     */
    inner class SendCommandSwAsync(
        val channelName: String, val command: String, val deviceEntity: DeviceEntity
    ) :
        AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            if (mCoordinatorService != null) {

                mCoordinatorService!!.doSendCmdViaApi(
                    activity, channelName, command, deviceEntity,
                    null,
                    object : ICommandListener {
                        override fun onSendSuccess() {
                            dismissProcessDialog()
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.notification),
                                getString(R.string.send_command_success)
                            )
                            resetStateChange()
                        }

                        override fun onSendFailed() {
                            dismissProcessDialog()
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.notification),
                                getString(R.string.service_error)
                            )
                        }
                    }
                )
            }
            return null
        }
    }

    /**
     * Each message starts a new task; the field keeps only the latest one, so onDestroy can cancel
     * only that one.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo) {
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(info)
    }

    /**
     * Filters MQTT messages by device token and type in the background and posts every view change
     * through runOnUiThread; the task result is always null.
     */
    inner class UpdateStatusAsync(fragment: Fragment) :
        AsyncTask<MqttMsgInfo, Void, MsgLampColor>() {
        private val mFragment: WeakReference<Fragment> = WeakReference(fragment)

        /**
         * Reads all values from the config map in the background, then applies them together on
         * the UI thread. Each updater skips null or empty values, so a partial config changes only
         * what it carries.
         */
        private fun handleConfigData(map: HashMap<String, String>) {
            val valLed0 = CoordinatorService.getLedLevel0(map)
            val valLed1 = CoordinatorService.getLedLevel1(map)
            val valLed2 = CoordinatorService.getLedLevel2(map)


            val valBr0 = CoordinatorService.getLedIntensity0(map)
            val valBr1 = CoordinatorService.getLedIntensity1(map)
            val valBr2 = CoordinatorService.getLedIntensity2(map)

            val valVib = CoordinatorService.getVib(map)

            val valLedColorOn = CoordinatorService.getLedOn(map)
            val valLedColorOff = CoordinatorService.getLedOff(map)

            val timeStr = CoordinatorService.getPeriod(map)

            activity?.runOnUiThread(Runnable {
                updateLedLevel(valLed0,valLed1, valLed2)
                updateLedIns(valBr0, valBr1, valBr2)
                updateVib(valVib)
                updateColorOn(valLedColorOn)
                updateColorOff(valLedColorOff)
                updatePeriod(timeStr)
            })

        }

        /**
         * Drops null messages and those whose token differs from the device's; a missing device
         * compares as an empty token. "RegisterDevice" sets the connection status, with an
         * inactive device treated as disconnected. "refresh" parses the "_config" JSON string into
         * a string map, and malformed JSON is dropped silently.
         */
        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {

            if (params[0] == null) return null

            val info = params[0]
            if (getDevice()?.deviceToken ?: "" != info!!.thing_token) {
                return null
            }

            val timeType = DeviceUtils.getTypeMeasureOrState(info!!)
            val config = AppUtils.getValueFromKeyUndefined(info.valuesHash, "_config") ?: ""


            if (timeType == "RegisterDevice") {
                val active = DeviceUtils.isDeviceActive(info)

                // An undetermined active state leaves the status unchanged.
                if (active == null) return null

                val isNewDeviceActive = !active

                activity?.runOnUiThread(Runnable { updateStatus(isNewDeviceActive, "") })

            }


            if (timeType == "refresh") {

                if (config.isEmpty()) return null


                try {

                    val hmGson: HashMap<String, String>? =
                        mGson.fromJson(config, object : TypeToken<HashMap<String, String>>() {}.type)
                    if (!hmGson.isNullOrEmpty()) {
                        handleConfigData(hmGson)
                    }

                } catch (ignore: JsonSyntaxException) {
                }
            }
            return null
        }

        /**
         * Does nothing when all three values are null. Each present value goes through
         * updateSlideLed into both the display row and mListValLevel, with valLed2 written to
         * index 0 and valLed0 to index 2. No clamping is applied here.
         */
        fun updateLedLevel(valLed0 : Int?, valLed1 : Int?,valLed2 : Int?) {
            if (valLed0 == null && valLed1 == null && valLed2 == null) return
            val list = mListLedLevel!!
            // The levels arrive in the reverse order of the list
            valLed2?.let {
                list[0].value = updateSlideLed(it)
            }
            valLed1?.let {
                list[1].value = updateSlideLed(it)
            }
            valLed0?.let {
                list[2].value = updateSlideLed(it)
            }

            valLed2?.let {
                mListValLevel[0] = updateSlideLed(it)
            }
            valLed1?.let {
                mListValLevel[1] = updateSlideLed(it)
            }
            valLed0?.let {
                mListValLevel[2] = updateSlideLed(it)
            }
            LogUtils.s("BrightnessLevelDialog updateLedLevel:  $mListLedLevel")

            mAdapterLedLevel?.notifyDataSetChanged()
        }

        /**
         * Follows the same pattern as updateLedLevel but in direct order: valBr0 to Day, valBr1 to
         * Evening, valBr2 to Night, each shown as "N%".
         */
        fun updateLedIns(valBr0 : Int?, valBr1 : Int?,valBr2 : Int?) {
            if (valBr0 == null && valBr1 == null && valBr2 == null) return
            val list = mListBr!!
            valBr0?.let {
                list[0].time = "${updateSlideLed(it)}%"
            }
            valBr1?.let {
                list[1].time = "${updateSlideLed(it)}%"
            }
            valBr2?.let {
                list[2].time = "${updateSlideLed(it)}%"
            }

            valBr0?.let {
                mListValBr[0] = updateSlideLed(it)
            }
            valBr1?.let {
                mListValBr[1] = updateSlideLed(it)
            }
            valBr2?.let {
                mListValBr[2] = updateSlideLed(it)
            }

            mBrAdapter?.notifyDataSetChanged()
        }

        /**
         * A null value leaves the stored vibration and its label unchanged.
         */
        fun updateVib(valVib : Int?) {
            if(valVib == null) return
            mVibValue = updateSlideLed(valVib)

            requireView().findViewById<TextView>(R.id.vib_value)?.text = "$mVibValue%"

        }

        /**
         * Null or empty text keeps the current colour, and so does a non-numeric part, which is
         * only logged. Fewer than three parts resets the colour to green through
         * handleInitColorOn.
         */
        fun updateColorOn(valLedColorOn : String?) {
            if(valLedColorOn == null || valLedColorOn.isEmpty()) return
            try {
                handleInitColorOn(valLedColorOn)
            } catch (e: NumberFormatException) {
                LogUtils.e("parse coloron error")
            }
        }

        /**
         * Behaves like updateColorOn, but a short string resets the colour to red.
         */
        fun updateColorOff(valLedColorOff : String?) {
            if(valLedColorOff == null || valLedColorOff.isEmpty()) return
            try {
                handleInitColorOff(valLedColorOff)
            } catch (e: NumberFormatException) {
                LogUtils.e("parse coloroff error")
            }
        }

        /**
         * Expects exactly three space-separated integers. Each is integer-divided by 4 and becomes
         * a period start, and the shared boundaries are copied so the list stays chained. Example:
         * "24 72 84" gives 6,18,18,21,21,6. Input of any other shape is ignored.
         */
        fun updatePeriod(timeStr : String?) {
            if(timeStr == null || timeStr.isEmpty()) return

            val parts = timeStr.split(" ").toMutableList()
            val nums = parts.mapNotNull { it.toIntOrNull() }
            if (parts.size == 3 && nums.size == 3) {
                mListValTime[0] = nums[0]/4
                mListValTime[1] = nums[1]/4

                mListValTime[2] = mListValTime[1]

                mListValTime[3] = nums[2]/4
                mListValTime[4] = mListValTime[3]

                mListValTime[5] = mListValTime[0]


                updateListTime()
            }
        }




    }

    override fun doWhenLandscape() {
        requestLayoutSeekbar()
    }
    override fun doWhenPortrait() {
        requestLayoutSeekbar()
    }
    private fun requestLayoutSeekbar() {

    }

    /**
     * Returns false when the map is null or every flag is false.
     */
    private fun isChangeValue() : Boolean {
        if(mMapChangeState?.containsValue(true) == true) return true

        return false
    }

    /**
     * mutate() gives this button its own drawable state, so recolouring it leaves other views that
     * use the same background resource unchanged.
     */
    private fun updateColorOn(data: Int, control : Boolean = false) {
        mColorOn = data
        (requireView().findViewById<AppCompatButton>(R.id.color_on)
            ?.getBackground()?.mutate() as GradientDrawable?)?.setColor(mColorOn)
    }

    /**
     * Uses the same mutate step as updateColorOn, for the off swatch.
     */
    private fun updateColorOff(data: Int, control : Boolean = false) {
        mColorOff = data
        (requireView().findViewById<AppCompatButton>(R.id.color_off)
            ?.getBackground()?.mutate() as GradientDrawable?)?.setColor(mColorOff)

    }

    /**
     * Called after each accepted edit to restyle the save button; the save listener still checks
     * the change map before sending.
     */
    private fun enableButton() {
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.background = resources.getDrawable(R.drawable.bg_button_login_enable)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isClickable = true
    }

    fun disableButton() {
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.background = resources.getDrawable(R.drawable.bg_button_login_disable)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isClickable = false
    }
}
