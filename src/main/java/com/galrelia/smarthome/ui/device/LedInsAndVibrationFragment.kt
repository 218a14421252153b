/*
 * Lets the user edit a coordinator's LED settings (three LED levels, day/evening/night brightness,
 * the three period boundaries and a vibration value) and sends them as one command. Each edit goes
 * through a dialog that updates a value list and the adapter's display list, marks its group in
 * mMapChangeState and enables save. Saving runs sendCommand on the IO dispatcher, which builds
 * command groups through mCommandService, appends the gateway MAC, and sends them over the openHAB
 * REST service or falls back to CoordinatorService, clearing the change flags on success. MQTT
 * messages for this device's token are handled in order by UpdateStatusAsync, which updates
 * connection state or overwrites the lists from the device's "_config" map. The display lists are
 * created in onViewCreated before the topic is subscribed, so later updates find them initialised.
 */
package com.galrelia.smarthome.ui.device

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.galrelia.smarthome.service.device.CoordinatorService.TypeLedConfig
import com.galrelia.smarthome.service.device.CoordinatorStore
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
import com.galrelia.smarthome.ui.dialog.BaseConfigSwitchDialog
import com.galrelia.smarthome.ui.dialog.BrightnessLevelDialog
import com.galrelia.smarthome.ui.dialog.ConfigBrDialog
import com.galrelia.smarthome.ui.dialog.ConfigVibDialog
import com.galrelia.smarthome.ui.dialog.TimePickDialog
import com.galrelia.smarthome.ui.setting.led.TimeAdapter
import com.galrelia.smarthome.ui.setting.led.VibAdapter
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.SafeClickListener
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import java.lang.ref.WeakReference

/**
 * Expects a DeviceEntity in its arguments under DEVICE_DATA, as newInstance puts it there.
 */
class LedInsAndVibrationFragment : DeviceBaseFragment() {

    /**
     * Separate CoordinatorService instance used only by SendCommandSwAsync to send the command
     * through doSendCmdViaApi.
     */
    private var mCoordinatorService: ICommandService? = null
    /**
     * Second CoordinatorService instance used only by sendCommand to turn the value lists and
     * change flags into command groups.
     */
    private var mCommandService: ICommandCoordinatorService? = null
    private var mOpenHabService: AddDeviceOpenhabService? = null
    /**
     * Kept so onDestroy can cancel a send still in progress.
     */
    private var mSendCmdSwAsync: SendCommandSwAsync? = null
    /**
     * Holds only the most recent status task; onDestroy cancels that one.
     */
    private var mUpdateStatusAsync: UpdateStatusAsync? = null

    override fun getDarkMode(): Boolean
       = isNightMode()
    override fun getDevice(): DeviceEntity?
        = mDeviceEntity

    /**
     * One flag per TypeLedConfig group: set true when a dialog confirms an edit, reset to false
     * after a successful send, and passed to generateCommandSwitch.
     */
    private var mMapChangeState: HashMap<TypeLedConfig, Boolean>? = null
    internal var mAdapterLedLevel: VibAdapter? = null
    internal var mTimeAdapter: TimeAdapter? = null
    private var mBrAdapter: TimeAdapter? = null
    private var mVibDialog: ConfigVibDialog? = null
    private var mLedLevelDialog: BrightnessLevelDialog? = null
    private var mBrDialog: ConfigBrDialog? = null
    private var mTimeDialog: TimePickDialog? = null
    /**
     * Display rows for low, medium and high. This and the two lists below are assigned in
     * initDefault, and any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mListLedLevel: List<LedLevelSetting>
    /**
     * Brightness rows for day, evening and night; the time field holds the percentage label.
     */
    private lateinit var mListBr: List<TimeSetting>
    /**
     * Period rows for day, evening and night; the time field holds an "HH:00 - HH:00" label built
     * by handleLogicTime.
     */
    private lateinit var mListTime: List<TimeSetting>

    internal var mDeviceEntity: DeviceEntity? = null
    /**
     * Vibration percentage shown in vib_value. It stays 100 until the dialog or a device config
     * changes it.
     */
    private var mVibValue = 100

    /**
     * Brightness per period in the order day, evening, night, matching the rows of mListBr by
     * index. It starts from the same DeviceUtils.updateSlideLed conversions that initDefault uses
     * for the labels.
     */
    private var mListValBr = arrayListOf(DeviceUtils.updateSlideLed(255f),
        DeviceUtils.updateSlideLed(128f),
        DeviceUtils.updateSlideLed(51f))
    /**
     * Six hours laid out as start/end pairs: [dayStart, dayEnd, eveningStart, eveningEnd,
     * nightStart, nightEnd]. Neighbouring periods share a boundary, so index 1 equals 2, 3 equals
     * 4 and 5 equals 0. Every writer sets both copies to keep this.
     */
    internal var mListValTime = arrayListOf(6, 18, 18, 21,21, 6)
    /**
     * Level values for low, medium and high. handleLogicLedLevel keeps them at least 20 apart
     * inside 1..100.
     */
    internal var mListValLevel = arrayListOf(4, 24, 100)

    /**
     * MQTT connection failures so far. Reconnection is attempted only while this is below 3.
     */
    private var countFailMqttSW = 0
    /**
     * Coordinator whose channel link supplies the command channel name in handleCommand.
     */
    private var mCoordinatorDevice: DeviceEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before startMQTT and doSendCmd, which both read isOpenHabAvailable to pick a route.
        checkOpenHabAvailable()
        initParamForMQTT()
        setupMap()
        mCoordinatorService = CoordinatorService()
        mCommandService = CoordinatorService()
        mOpenHabService = AddDeviceOpenhabImpl(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_led_and_vib, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // Save stays disabled until a dialog confirms a change.
        setEnableBtnSave(false)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        // The save button starts processSendCommand, which sends every current value together with
        // the change flags.
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_save), SafeClickListener { processSendCommand() })

        requireView().findViewById<FrameLayout>(R.id.fl_vib)?.setSafeOnClickListener {
            showDialogVib(mVibValue)
        }

        // If the store has no coordinator, saving later ends in a service error, because
        // handleCommand finds no channel.
        mCoordinatorDevice = CoordinatorStore.getDevice()
        setupLayout()
        // Runs last because it fills the lists and subscribes the topic, after which MQTT updates
        // can touch the lists.
        initDataDevice(view)
    }

    private fun setEnableBtnSave(isEnable: Boolean){
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled = isEnable
    }

    /**
     * Swaps the content for the disconnect view and hides save while disconnected. The isDestroyed
     * check keeps requireView from running on a fragment with no view.
     */
    private fun showDisconnectState(isDisconnect: Boolean) {
        if (!this.isDestroyed) {
            requireView().findViewById<ScrollView>(R.id.root_content_view)?.visibility =
                if (isDisconnect) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.disconnect_view)?.visibility =
                if (isDisconnect) View.VISIBLE else View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_save)?.visibility =
                if (isDisconnect) View.GONE else View.VISIBLE
            updateStateDisconnected(isDisconnect)
        }
    }

    /**
     * Without arguments or a device the method returns early. No lists are built and no topic is
     * subscribed, so the screen stays empty.
     */
    private fun initDataDevice(view: View){
        arguments?.let {
            mDeviceEntity = it.getSerializable(DEVICE_DATA) as DeviceEntity?
            if (mDeviceEntity == null) {
                return
            }

            val deviceName = mDeviceEntity?.deviceName ?: ""
            setTitle(view, deviceName)
            initInfoDevice(mDeviceEntity)
            // The !! requires the passed entity to carry a non-null isDisconnected.
            showDisconnectState(mDeviceEntity?.isDisconnected!!)
            // On each failure it disconnects and stops the device MQTT service. For counts 0, 1
            // and 2 it restarts the switch MQTT on the persistence topic, so at most three
            // reconnects happen; later failures are only counted.
            setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed {
                override fun onConnectFail() {
                    MQTTServiceCommand.disconnect(context)
                    stopDeviceMqttService()
                    if (countFailMqttSW < 3) {
                        if (mDeviceEntity == null) {
                            return
                        }
                        startMQTTSw(PersistenceService.getPersistenceTopic())
                    }
                    countFailMqttSW++
                }
            })
        }
    }

    private fun setupLayout(){
        isNightMode()
    }

    /**
     * Builds the map only when absent, with all six groups unchanged.
     */
    private fun setupMap(){
        if (mMapChangeState == null) {
            mMapChangeState = hashMapOf(
                TypeLedConfig.ColorOn to false,
                TypeLedConfig.ColorOff to false,
                TypeLedConfig.Vib to false,
                TypeLedConfig.Time to false,
                TypeLedConfig.LedLevel to false,
                TypeLedConfig.LedIntensity to false)
        }
    }

    /**
     * Cancels any running status or send task and drops the references.
     */
    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
        mSendCmdSwAsync?.cancel(true)
        mSendCmdSwAsync = null
    }

    /**
     * Builds a new dialog seeded with the current value each time. Confirming updates the label,
     * mVibValue and the Vib flag, then enables save.
     */
    private fun showDialogVib(value: Int) {
        mVibDialog = null
        val title = getString(R.string.setup_vib)
        mVibDialog = ConfigVibDialog.newInstance(title, value)
        mVibDialog?.setOnConfirmListener(object : BaseConfigSwitchDialog.OnConfirmListener {
            override fun onConfirmed(value: Int, mode: String) {
                val tvState = requireView().findViewById<TextView>(R.id.vib_value)
                tvState?.text = "$value%"
                mVibValue = value
                mMapChangeState?.put(TypeLedConfig.Vib, true)
                setEnableBtnSave(true)
            }
        })

        if(mVibDialog != null) {
            mVibDialog!!.show(childFragmentManager, "vib")
        }
    }

    private fun initInfoDevice(deviceEntity: DeviceEntity?){
        if (deviceEntity == null) return

        setupLedLevel()
        setupBrightness()
        setupTime()
        initDefault()
        setupTopic()
    }

    /**
     * Binds a vertical list to a new VibAdapter. Tapping a row opens the level dialog for that
     * row's item.
     */
    private fun setupLedLevel() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_led_level)?.layoutManager = layoutManager
        mAdapterLedLevel = VibAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_led_level)?.adapter = mAdapterLedLevel

        mAdapterLedLevel?.setItemClickListener(object : VibAdapter.ItemClickListener{
            override fun onItemClick(v: View?, position: Int) {
                val data = mAdapterLedLevel?.getItem(position)
                data?.apply {
                    showDialogLedLevel(data)
                }
            }
        })
    }

    /**
     * The dialog receives the whole mListValLevel list. The returned level string picks which
     * index to overwrite. A string matching none of the three changes nothing but still re-runs
     * updateListLevel.
     */
    private fun showDialogLedLevel(data: LedLevelSetting) {
        mLedLevelDialog = null
        mLedLevelDialog = BrightnessLevelDialog.newInstance(data.title, data.type.value, data.value, mListValLevel)
        mLedLevelDialog?.setOnConfirmListener(object : BrightnessLevelDialog.OnConfirmListener {
            override fun onConfirmed(value: Int, level: String) {
                if(level == ConfigLedLevel.Low.value){
                    mListValLevel[0] = value
                    mMapChangeState?.put(TypeLedConfig.LedLevel, true)
                    setEnableBtnSave(true)
                }else if(level == ConfigLedLevel.Medium.value){
                    mListValLevel[1] = value
                    mMapChangeState?.put(TypeLedConfig.LedLevel, true)
                    setEnableBtnSave(true)
                }else if(level == ConfigLedLevel.High.value){
                    mListValLevel[2] = value
                    mMapChangeState?.put(TypeLedConfig.LedLevel, true)
                    setEnableBtnSave(true)
                }
                updateListLevel()
            }
        })

        if(mLedLevelDialog != null) {
            mLedLevelDialog!!.show(childFragmentManager, "ledlevel")
        }
    }

    /**
     * Launches in the fragment's coroutine scope and switches to Main, because it rewrites adapter
     * data and refreshes the list.
     */
    private fun updateListLevel() = launch {
        withContext(Dispatchers.Main) {
            handleLogicLedLevel(mListValLevel)
            mAdapterLedLevel?.notifyDataSetChanged()
        }
    }

    /**
     * Clamps low to 1..50, raises medium to at least low+20 and caps it at 75, then raises high to
     * at least medium+20 and caps it at 100. Because low stays at or below 50 and medium at or
     * below 75, both 20-point gaps survive the caps. Example: [45, 30, 50] becomes 45, 65, 85, and
     * [60, 90, 90] becomes 50, 75, 95.
     */
    internal fun handleLogicLedLevel(list: List<Int>) {
        var low = list[0]
        var medium = list[1]
        var high = list[2]

        //Constraint of levels
        if(low < 1){
            low = 1
        }
        if(low > 50){
            low = 50
        }
        if(medium < low+20){
            medium = low+20
        }
        if(medium > 75){
            medium = 75
        }
        if(high < medium+20){
            high = medium+20
        }
        if(high > 100){
            high = 100
        }
        // All three values are read before writing, so passing mListValLevel itself as the list,
        // as updateListLevel does, is consistent.
        mListValLevel[0] = low
        mListValLevel[1] = medium
        mListValLevel[2] = high
        LogUtils.e("handleLogicLedLevel $low $medium $high")
        // Writing the display rows requires initDefault to have run.
        mListLedLevel[0].value = low
        mListLedLevel[1].value = medium
        mListLedLevel[2].value = high
    }

    /**
     * Binds the brightness list. A tap passes mListValBr at the same position, so row order must
     * stay day, evening, night.
     */
    private fun setupBrightness() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_br)?.layoutManager = layoutManager
        mBrAdapter = TimeAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_br)?.adapter = mBrAdapter

        mBrAdapter?.setItemClickListener(object : TimeAdapter.ItemClickListener{
            override fun onItemClick(v: View?, position: Int) {
                val data = mBrAdapter?.getItem(position)
                data?.apply {
                    val brValue = mListValBr[position]
                    showDialogBr(data, brValue)
                }
            }
        })
    }

    /**
     * The confirmed mode picks the index. Only that value and its "%" label change, and only that
     * row is refreshed.
     */
    private fun showDialogBr(data: TimeSetting, value: Int) {
        mBrDialog = null
        mBrDialog = ConfigBrDialog.newInstance(data.title, data.type.value, value)
        mBrDialog?.setOnConfirmListener(object : BaseConfigSwitchDialog.OnConfirmListener {
            override fun onConfirmed(value: Int, mode: String) {
                if(mode == ConfigLedType.Day.value){
                    mListValBr[0] = value
                    mListBr[0].time = value.toString() + "%"
                    updateAdapterBr(0)
                    mMapChangeState?.put(TypeLedConfig.LedIntensity, true)
                    setEnableBtnSave(true)
                }else if(mode == ConfigLedType.Evening.value){
                    mListValBr[1] = value
                    mListBr[1].time = value.toString() + "%"
                    updateAdapterBr(1)
                    mMapChangeState?.put(TypeLedConfig.LedIntensity, true)
                    setEnableBtnSave(true)
                }else if(mode == ConfigLedType.Night.value){
                    mListValBr[2] = value
                    mListBr[2].time = value.toString() + "%"
                    updateAdapterBr(2)
                    mMapChangeState?.put(TypeLedConfig.LedIntensity, true)
                    setEnableBtnSave(true)
                }
            }
        })

        if(mBrDialog != null) {
            mBrDialog!!.show(childFragmentManager, "Br")
        }
    }

    private fun updateAdapterBr(pos: Int){
        mBrAdapter?.notifyItemChanged(pos)
    }

    /**
     * Binds the period list. Row p reads its start and end from indices 2p and 2p+1; for example,
     * the evening row (p = 1) gets 18 and 21 from the defaults.
     */
    private fun setupTime() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_time)?.layoutManager = layoutManager
        mTimeAdapter = TimeAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_time)?.adapter = mTimeAdapter

        mTimeAdapter?.setItemClickListener(object : TimeAdapter.ItemClickListener{
            override fun onItemClick(v: View?, position: Int) {
                val data = mTimeAdapter?.getItem(position)
                data?.apply {
                    val startValue = mListValTime[2*position]
                    val endValue = mListValTime[2*position+1]
                    showDialogTime(data, startValue, endValue)
                }
            }
        })
    }

    /**
     * Each mode branch rejects the edit with an alert when its start equals the start of the
     * period two steps away, or when isTimeSumValid fails. Otherwise it moves both copies of the
     * shared boundaries.
     */
    private fun showDialogTime(data: TimeSetting, startValue: Int, endValue: Int) {
        mTimeDialog = null
        mTimeDialog = TimePickDialog.newInstance(data.title, data.type.value, startValue, endValue)
        mTimeDialog?.setOnConfirmListener(object : TimePickDialog.OnConfirmListener{
            override fun onConfirmed(startValue: Int, endValue: Int, mode: String) {
                if(mode == ConfigLedType.Day.value){
                    if(startValue == mListValTime[4] || !isTimeSumValid(mode, startValue,endValue)){
                        showErrorTimeout()
                        return
                    }
                    // Day example: start 7, end 17 turns [6,18,18,21,21,6] into [7,17,17,21,21,7].
                    // Evening start and night end follow, and the night start stays.
                    mListValTime[0] = startValue
                    mListValTime[1] = endValue
                    mListValTime[2] = endValue
                    mListValTime[5] = startValue
                    mMapChangeState?.put(TypeLedConfig.Time, true)
                    setEnableBtnSave(true)
                }else if(mode == ConfigLedType.Evening.value){
                    if(startValue == mListValTime[0] || !isTimeSumValid(mode, startValue,endValue)){
                        showErrorTimeout()
                        return
                    }
                    // The evening start moves day's end and the evening end moves night's start,
                    // keeping indices 1/2 and 3/4 equal.
                    mListValTime[1] = startValue
                    mListValTime[2] = startValue
                    mListValTime[3] = endValue
                    mListValTime[4] = endValue
                    mMapChangeState?.put(TypeLedConfig.Time, true)
                    setEnableBtnSave(true)
                }else if(mode == ConfigLedType.Night.value){
                    if(startValue == mListValTime[2] || !isTimeSumValid(mode, startValue,endValue)){
                        showErrorTimeout()
                        return
                    }
                    // The night start moves evening's end and the night end moves day's start,
                    // keeping 3/4 and 5/0 equal.
                    mListValTime[3] = startValue
                    mListValTime[4] = startValue
                    mListValTime[5] = endValue
                    mListValTime[0] = endValue
                    mMapChangeState?.put(TypeLedConfig.Time, true)
                    setEnableBtnSave(true)
                }
                // Reached only after an accepted edit or an unmatched mode string; rejected edits
                // return before this line.
                updateListTime()
            }
        })

        if(mTimeDialog != null) {
            mTimeDialog!!.show(childFragmentManager, "Time")
        }
    }

    /**
     * Checks the edited mode's new start and end against the list as it stands before the edit;
     * the rule lives in CoordinatorService.checkTimeSum24Hour.
     */
    private fun isTimeSumValid(mode: String, startValue: Int, endValue: Int): Boolean{
        return CoordinatorService.checkTimeSum24Hour(mode, startValue, endValue, mListValTime)
    }

    private fun showErrorTimeout(msg: String = getString(R.string.set_time_error)) {
        AppUtils.showAlertMsg(this.context, getString(R.string.notification), msg)
    }

    private fun updateListTime() = launch {
        withContext(Dispatchers.Main) {
            handleLogicTime(mListValTime)
            mTimeAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Uses only indices 0, 2 and 4 as the start of day, evening and night; each period ends where
     * the next one starts. The defaults [6,18,18,21,21,6] give "06:00 - 18:00", "18:00 - 21:00"
     * and "21:00 - 06:00", and %02d pads single digits.
     */
    internal fun handleLogicTime(list: List<Int>) {
        val startD = list[0]
        val startEv = list[2]
        val startN = list[4]
        val stringStartD = String.format("%02d", startD)
        val stringEndD = String.format("%02d", startEv)
        val dateD = "$stringStartD:00 - $stringEndD:00"
        val stringStartEv = String.format("%02d", startEv)
        val stringEndEv = String.format("%02d", startN)
        val dateEv = "$stringStartEv:00 - $stringEndEv:00"
        val stringStartN = String.format("%02d", startN)
        val stringEndN = String.format("%02d", startD)
        val data = "$stringStartN:00 - $stringEndN:00"
        mListTime[0].time = dateD
        mListTime[1].time = dateEv
        mListTime[2].time = data
    }

    /**
     * Creates three rows for each list and hands them to the adapters. It must run after the setup
     * methods create the adapters; otherwise the ?. calls skip addDatas and the lists show
     * nothing.
     */
    private fun initDefault(){
        //level
        val listLevel = arrayOfNulls<LedLevelSetting>(3)
        listLevel[0] = LedLevelSetting(ConfigLedLevel.Low, getString(R.string.low), DeviceUtils.updateSlideLed(10f))
        listLevel[1] = LedLevelSetting(ConfigLedLevel.Medium, getString(R.string.medium), DeviceUtils.updateSlideLed(128f))
        listLevel[2] = LedLevelSetting(ConfigLedLevel.High, getString(R.string.high), DeviceUtils.updateSlideLed(255f))
        mListLedLevel = arrayListOf(listLevel[0]!!, listLevel[1]!!, listLevel[2]!!)
        mAdapterLedLevel?.addDatas(mListLedLevel)

        val listDefBr = arrayOfNulls<TimeSetting>(3)
        listDefBr[0] = TimeSetting(ConfigLedType.Day, getString(R.string.morning), DeviceUtils.updateSlideLed(255f).toString() + "%")
        listDefBr[1] = TimeSetting(ConfigLedType.Evening, getString(R.string.evening), DeviceUtils.updateSlideLed(128f).toString() + "%")
        listDefBr[2] = TimeSetting(ConfigLedType.Night, getString(R.string.night), DeviceUtils.updateSlideLed(51f).toString() + "%")
        mListBr = arrayListOf(listDefBr[0]!!, listDefBr[1]!!, listDefBr[2]!!)
        mBrAdapter?.addDatas(mListBr)

        //time
        val listTime = arrayOfNulls<TimeSetting>(3)
        listTime[0] = TimeSetting(ConfigLedType.Day, getString(R.string.morning), "06:00 - 18:00")
        listTime[1] = TimeSetting(ConfigLedType.Evening, getString(R.string.evening), "18:00 - 21:00")
        listTime[2] = TimeSetting(ConfigLedType.Night, getString(R.string.night), "21:00 - 06:00")
        mListTime = arrayListOf(listTime[0]!!, listTime[1]!!, listTime[2]!!)
        mTimeAdapter?.addDatas(mListTime)
    }

    /**
     * Subscribes to the persistence topic. The response service is told the topic before the
     * connection starts.
     */
    private fun setupTopic(){
        setTopic(PersistenceService.getPersistenceTopic())
    }

    private fun setTopic(topic: String){
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * Uses the switch MQTT when no openHAB IP is stored or openHAB is unavailable. Otherwise it
     * connects to openHAB first, or only subscribes if already connected.
     */
    private fun startMQTT(vararg topics: String){
        if(!this.isDestroyed){
            val openHabIP = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            if (TextUtils.isEmpty(openHabIP) || !isOpenHabAvailable) {
                startMQTTSw(*topics)
            }else{
                if(!isMqttConnected){
                    startConnectMQTT(openHabIP, false,  *topics)
                }else{
                    subscribeTopic(*topics)
                }
            }
        }
    }

    /**
     * Each message gets a new task on SERIAL_EXECUTOR, so messages are handled one at a time in
     * arrival order.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync!!.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, info)
    }

    internal inner class UpdateStatusAsync (fragment: Fragment) : AsyncTask<MqttMsgInfo?, Void?, MsgLampColor?>() {
        private val mFragment: WeakReference<Fragment> = WeakReference(fragment)
        internal val fragment get() = this@LedInsAndVibrationFragment

        /**
         * Runs off the main thread and returns null in every case. All UI changes are posted
         * through activity.runOnUiThread.
         */
        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val event = params[0]
            if(event != null) {
                val token = mDeviceEntity?.deviceToken ?: ""
                // Drops messages for other devices. A device with no token only accepts messages
                // whose token is empty.
                if (token != event.thing_token) return null

                val typeMeasurement = DeviceUtils.getTypeMeasureOrState(event)
                var isDisconnect = mDeviceEntity?.isDisconnected
                val configRaw = AppUtils.getValueFromKeyUndefined(event.valuesHash, "_config") ?: ""
                // A registration message with no readable active state is ignored. Otherwise the
                // device counts as disconnected when it is not active.
                if (typeMeasurement == "RegisterDevice") {
                    val isDeviceActive = DeviceUtils.isDeviceActive(event)
                    if(isDeviceActive == null) return null
                    isDisconnect = !isDeviceActive
                    activity?.runOnUiThread {
                        updateStatus(isDisconnect == true, mDeviceEntity?.status ?: "")
                    }
                }
                // A refresh message carries its settings as a JSON object under "_config". A
                // missing or empty config, or one that parses to an empty map, changes nothing.
                if (typeMeasurement == "refresh") {
                    if (configRaw.isEmpty()) return null

                    val mapConfig = mGson.fromJson<HashMap<String, String>>(configRaw, object : TypeToken<java.util.HashMap<String?, String?>?>() {}.type)
                    if (mapConfig != null && !mapConfig.isEmpty()) {
                        handleConfigData(mapConfig)
                    }
                }
            }
            return null
        }

        /**
         * Extracts every value on the background thread, then applies all four updates in one
         * UI-thread block so the lists change together.
         */
        private fun handleConfigData(mapConfig: HashMap<String, String>){
            val vl1 = CoordinatorService.getLedLevelS0(mapConfig)
            val vl2 = CoordinatorService.getLedLevelS1(mapConfig)
            val vl3 = CoordinatorService.getLedLevelS2(mapConfig)
            val vb1 = CoordinatorService.getLedIntensityS0(mapConfig)
            val vb2 = CoordinatorService.getLedIntensityS1(mapConfig)
            val vb3 = CoordinatorService.getLedIntensityS2(mapConfig)
            val vibValue = CoordinatorService.getVibS(mapConfig)
            val periodD = CoordinatorService.getDayTimeS(mapConfig)
            val periodEv = CoordinatorService.getEveningTimeS(mapConfig)
            val periodN = CoordinatorService.getNightTimeS(mapConfig)
            val stringPeriod = "$periodD $periodEv $periodN"
            activity?.runOnUiThread {
                updateLedLevel(vl1, vl2, vl3)
                updateLedIns(vb1, vb2, vb3)
                updateVib(vibValue)
                updatePeriod(stringPeriod)
            }
        }

        /**
         * The third reported level feeds low and the first feeds high. A missing level falls back
         * to 0, 20 or 100. Medium is raised to at least low+20 and high to at least low+40.
         * Example: low 10, medium 15, high 30 give 10, 30, 50.
         */
        fun updateLedLevel(v1Level: Int?, v2Level: Int?, v3Level: Int?){
            //update list level
            val low = if (v3Level != null) {
                DeviceUtils.updateSlideLed(v3Level)
            }else {
                0
            }

            val medium = if(v2Level != null) {
                DeviceUtils.updateSlideLed(v2Level)
            }else {
                20
            }

            val high = if(v1Level != null) {
                DeviceUtils.updateSlideLed(v1Level)
            }else {
                100
            }

            val mediumGap = low + 20

            val vl1 = low
            val vl2 = if(medium < mediumGap) mediumGap else medium
            val highGap = low + 40
            val vl3 = if(high < highGap) highGap else high

            // The display rows always take all three results, defaults included.
            mListLedLevel[0].value = vl1
            mListLedLevel[1].value = vl2
            mListLedLevel[2].value = vl3

            //update value list, only for the levels received
            if(v3Level != null) mListValLevel[0] = low
            if(v2Level != null) mListValLevel[1] = vl2
            if(v1Level != null) mListValLevel[2] = vl3

            //update adapter
            mAdapterLedLevel?.notifyDataSetChanged()
        }
        /**
         * A null level leaves that period's label and value as they were.
         */
        fun updateLedIns(v1Level: Int?, v2Level: Int?, v3Level: Int?){
            if(v1Level != null) mListBr[0].time = DeviceUtils.updateSlideLed(v1Level).toString() + "%"
            if(v2Level != null) mListBr[1].time = DeviceUtils.updateSlideLed(v2Level).toString() + "%"
            if(v3Level != null) mListBr[2].time = DeviceUtils.updateSlideLed(v3Level).toString() + "%"

            if(v1Level != null) mListValBr[0] = DeviceUtils.updateSlideLed(v1Level)
            if(v2Level != null) mListValBr[1] = DeviceUtils.updateSlideLed(v2Level)
            if(v3Level != null) mListValBr[2] = DeviceUtils.updateSlideLed(v3Level)

            mBrAdapter?.notifyDataSetChanged()
        }
        /**
         * A null value leaves the vibration setting untouched.
         */
        fun updateVib(v1Value: Int?){
            if(v1Value == null) return

            mVibValue = DeviceUtils.updateSlideLed(v1Value)

            val tvState = requireView().findViewById<TextView>(R.id.vib_value)
            tvState?.text = "$mVibValue%"
        }

        /**
         * Expects three space-separated integers: the day, evening and night starts. Each is
         * divided by 4 with integer division. Example: "24 72 84" gives [6,18,18,21,21,6].
         */
        fun updatePeriod(data: String){
            val arr = data.split(" ")
            if(arr.size == 3){
                try{
                    val startD = arr[0].toInt()
                    mListValTime[0] = startD/4
                    val endD = arr[1].toInt()
                    mListValTime[1] = endD/4
                    mListValTime[2] = mListValTime[1]
                    val startEv = arr[2].toInt()
                    mListValTime[3] = startEv/4
                    mListValTime[4] = mListValTime[3]
                    mListValTime[5] = mListValTime[0]

                    updateListTime()
                }catch (e: NumberFormatException){
                    LogUtils.e("period not valid")
                }
            }
        }

    }

    /**
     * Hides the root as INVISIBLE, which keeps its layout space, and records the state on the
     * entity. The isDestroyed check avoids requireView on a fragment with no view.
     */
    internal fun updateStatus(isDisconnect: Boolean, status: String) {
        if (!this.isDestroyed) {
            mDeviceEntity?.isDisconnected = isDisconnect
            mDeviceEntity?.status = status
            requireView().findViewById<ConstraintLayout>(R.id.root)?.visibility = if (isDisconnect) View.INVISIBLE else View.VISIBLE
            updateStateDisconnected(isDisconnect, null)
        }
    }


    /**
     * Runs sendCommand on the IO dispatcher; its alert work switches back to Main.
     */
    private fun processSendCommand() = launch {
        withContext(Dispatchers.IO){
            sendCommand()
        }
    }

    /**
     * Command groups are each suffixed with a space and the gateway MAC, then joined with commas.
     * Example: groups ["A", "B"] and MAC "M" give "A M,B M".
     */
    internal suspend fun sendCommand() {
        var msg = ""
        var isError = false
        // A missing command service yields no groups, and so an empty command.
        val listCmdChange = mCommandService?.generateCommandSwitch(mListValLevel, mListValBr, mListValTime, mVibValue, 1, mMapChangeState ?: hashMapOf()) ?: arrayListOf()
        val macAddress = mDeviceEntity?.configurationGatewayClass?.zigbee_macaddress ?: ""
        LogUtils.d("Mac address: $macAddress")
        // Connectivity is checked first; when offline nothing is built or sent.
        if(!isConnectedInternet()) {
            isError = true
            msg = getString(R.string.internet_disconnected)
        } else {
            val realUrlList = ArrayList<String>()
            for (group in listCmdChange) {
                val url = "$group $macAddress"
                realUrlList.add(url)
            }

            val stringBuilderURLs = StringBuilder()
            for (i in realUrlList.indices) {
                if (i == realUrlList.size - 1) {
                    stringBuilderURLs.append(realUrlList[i])
                } else {
                    stringBuilderURLs.append(realUrlList[i])
                    stringBuilderURLs.append(",")
                }
            }

            val cmd = stringBuilderURLs.toString()
            LogUtils.d("Cmd config led: $cmd")
            // An empty command sends nothing and only raises the alert below, with the
            // send_command_success text.
            if(cmd.isNotEmpty()){
                handleCommand(cmd)
            }else {
                isError = true
                msg = getString(R.string.send_command_success)
            }
        }

        // Only the error paths alert here. Results of a real send are reported by the send
        // callbacks.
        withContext(Dispatchers.Main) {
            if (isError) {
                dismissProcessDialog()
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            }
        }
    }

    /**
     * Clears every flag after a successful send, so the next save starts with no groups marked
     * changed.
     */
    internal fun resetStateChange(){
        if (mMapChangeState == null || mMapChangeState!!.isEmpty()) return
        for (entry in mMapChangeState!!.entries) {
            entry.setValue(false)
        }
    }

    /**
     * The channel is the first command channel of the coordinator's link. A non-empty name implies
     * mCoordinatorDevice is non-null, which the !! in doSendCmdSw relies on.
     */
    private fun handleCommand(cmd: String) {
        val channelName = mCoordinatorDevice?.itemChannelLinkClass?.command?.getOrNull(0)
        if (channelName.isNullOrEmpty()) {
            showError(getString(R.string.service_error))
            return
        }
        doSendCmd(channelName, cmd)
    }

    /**
     * The openHAB REST call is used only when an IP is stored and openHAB is available. An API
     * error or failure retries the same channel and command through doSendCmdSw.
     */
    private fun doSendCmd(channelName: String, command: String) {
        LogUtils.d("Switch Command Coordinator Send: $command")
        if (TextUtils.isEmpty(PreferencesUtiles.getSpString(context, "openhab_ip", "")) || !isOpenHabAvailable) {
            doSendCmdSw(channelName, command)
            return
        }
        val call = ApiUtils.getThingService(serverOpenHabIp).sendCmd(channelName, command)
        ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void?> {
            override fun success(strApiName: String, response: Void?) {
                dismissProcessDialog()
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.send_command_success))
                resetStateChange()
            }

            override fun error(strApiName: String, error: String) {
                doSendCmdSw(channelName, command)
            }

            override fun failure(strApiName: String, message: String) {
                doSendCmdSw(channelName, command)
            }
        })
    }

    /**
     * Creates a new task for each send and keeps it so onDestroy can cancel it.
     */
    private fun doSendCmdSw(channelName: String, command: String) {
        mSendCmdSwAsync = SendCommandSwAsync(channelName, command, mCoordinatorDevice!!)
        mSendCmdSwAsync!!.execute()
    }

    /**
     * Sends through mCoordinatorService on a background thread and reports the result on the UI
     * thread.
     */
    internal inner class SendCommandSwAsync(val channelName: String, val command: String, val deviceEntity: DeviceEntity) : AsyncTask<Void?, Void?, Void?>() {
        internal val fragment get() = this@LedInsAndVibrationFragment
        override fun doInBackground(vararg voids: Void?): Void? {
            val arrCmd = command.split(" ")
            // Commands built by sendCommand always contain a space before the MAC, so this check
            // passes for them.
            if (arrCmd.size > 1) {
                // If the coordinator service is null, nothing is sent and no callback runs.
                if (mCoordinatorService != null) {
                    mCoordinatorService!!.doSendCmdViaApi(activity, channelName, command, deviceEntity, null, object : ICommandListener {
                        override fun onSendSuccess() {
                            activity?.runOnUiThread {
                                dismissProcessDialog()
                                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.send_command_success))
                                resetStateChange()
                            }
                        }

                        override fun onSendFailed() {
                            activity?.runOnUiThread {
                                dismissProcessDialog()
                                showError(getString(R.string.service_error))
                            }
                        }
                    })
                }
            }
            return null
        }

    }

    companion object {
        private const val DEVICE_DATA = "device_data"

        /**
         * Stores the device under the same key that initDataDevice reads back in onViewCreated.
         */
        fun newInstance(device: DeviceEntity): LedInsAndVibrationFragment {
            val fragment =
                LedInsAndVibrationFragment()
            val args = Bundle()
            args.putSerializable(DEVICE_DATA, device)
            fragment.arguments = args
            return fragment
        }
    }
}
