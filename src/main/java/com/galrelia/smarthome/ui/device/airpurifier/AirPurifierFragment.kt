/*
 * Shows and controls one air purifier of the BA400, PO600 or PO800 thing type, using cached JSON
 * state and live MQTT messages, and sends the user's changes as commands. State arrives as a JSON
 * string and is parsed into an AirPurifierSave, which goes through AirPurifierViewModel. The view
 * model's observer then copies it into the command fields and widgets. Each button or slider sets
 * a command field, records clickChannel and shows a spinner; doSendCmd then sends the command to
 * the demo sender, an openHAB REST item, or a coroutine fallback that posts the full config JSON
 * from generateCommand. The next state that arrives clears the spinner in handleView.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.databinding.FragmentAirPurifierBinding
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.AirPurifierService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName
import com.galrelia.smarthome.service.event.mode.MsgRefreshNeededMode
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierConfig
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierViewModel
import com.galrelia.smarthome.ui.device.airpurifier.doCallCmdSwAsync as sendCmdSw
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierViewModelFactory
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.helper.isShowTextInitializing
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.wang.avi.AVLoadingIndicatorView
import com.warkiz.tickseekbar.OnSeekChangeListener
import com.warkiz.tickseekbar.SeekParams
import com.warkiz.tickseekbar.TickSeekBar
import java.math.BigDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import retrofit2.Call

/**
 * Keeps the last known device state in the command fields below, so each toggle or config JSON
 * starts from what the device last reported and not from what the widgets show.
 */
class AirPurifierFragment : DeviceBaseFragment() {
    /// Object Service
    internal var mDimmerService: ICommandService? = null
    /**
     * Set from the fragment arguments in onCreate; many later calls use `!!` on it, so the
     * fragment must be built through newInstance with a non-null device.
     */
    internal var mAirPurifierDevice: DeviceEntity? = null
    override fun getDevice(): DeviceEntity? {
        return mAirPurifierDevice
    }

    override fun getDarkMode(): Boolean {
        return this.isNightMode
    }

    /**
     * Holds the last user-chosen or device-reported value of each control; observerData overwrites
     * them on every state update. Defaults apply only until the first update arrives.
     */
    protected var mListDevice: List<DeviceEntity>? = null
    internal var isRefreshNeededforBA400 = false

    private lateinit var binding: FragmentAirPurifierBinding
    /**
     * Power flag: 1 is on and 0 is off; the on/off click flips it before sending.
     */
    private var commandONOff = 1
    /**
     * Fan speed as a slider index (0 to 6), not as a FanValue bit; observerData fills it from
     * AirPurifierSave.spd, which handleDisplaySave has already turned into an index.
     */
    private var commandSpd = 2
    private var commandCreateIon = 1
    private var commandLock = 1
    private var commandUv = 1
    private var commandMute = 0
    /**
     * Holds a ModeValue number (1 sleep, 2 manual, 4 auto), not a 0/1 toggle like the fields above
     * it.
     */
    private var commandSleep = 2
    private var isSwitchFromSleepModeToManualMode = false

    // time, timer : device PO800
    private var timer = 0
    /**
     * Sent back unchanged inside the config JSON; the on/off click zeroes both fields for PO800
     * only.
     */
    private var time = 0

    /**
     * Humidifier level; generateCommand reads the humidity slider directly rather than this field.
     */
    private var commandHumidify = 0
    /**
     * Device type token copied from the DeviceEntity in onCreate and compared with ThingType
     * values to pick the slider layout and the command encoding.
     */
    internal var thingType = ""
    /**
     * True from the moment doSendCmd starts until an openHAB REST callback returns.
     */
    internal var isSendingCmd = false
    /**
     * Item link that the current command goes to; doSendCmd may switch it to the "config" item
     * partway through.
     */
    protected var mChannelLink: String = ""
    internal var isChangedDeviceName = false
    /**
     * Name of the channel whose spinner is showing; handleView uses it to restore the matching
     * button when the next state arrives, then clears it to "".
     */
    internal var clickChannel = ""
    internal var isPauseScreen = false
    /**
     * Records the last value sent for each channel name, keyed the same way as clickChannel, for
     * example "spd" to 3.
     */
    var hashMap = hashMapOf<String, Int>()

    private var mHandlerControl: Handler? = null
    /**
     * Registers the LiveData observer before the device is read from the arguments; LiveData
     * observed with the fragment as owner delivers only once the fragment is started, so by then
     * both binding and mAirPurifierDevice are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
        isChangedDeviceName = false
        mDimmerService = AirPurifierService()
        mHandlerControl = Handler()
        viewModel =
            ViewModelProvider(this, AirPurifierViewModelFactory()).get(AirPurifierViewModel::class.java)
        // Runs on every state update. For a connected device it reveals the schedule and power
        // buttons, applies the state and re-enables the controls; for a disconnected one it hides
        // them and greys out the device image.
        viewModel.dataResponse.observe(this, Observer {
            binding.model = it.success
            if (!mAirPurifierDevice!!.isDisconnected) {
                requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
                    if (isDemoAccount || !isOwnerOrAdmin) {
                        View.GONE

                    } else {
                        View.VISIBLE
                    }

                requireView().findViewById<ImageButton>(R.id.ibOnOff).visibility = View.VISIBLE

                observerData(it.success!!.airPurifierInfo)

                enableButton()
            } else {


                requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility = View.GONE

                requireView().findViewById<ImageButton>(R.id.ibOnOff).visibility = View.GONE


                updateStateDisconnected(true,
                    requireView().findViewById<SimpleDraweeView>(R.id.img_device))
            }
            // The smell icon flickers while the state reports a stranger smell and stops as soon
            // as a later update does not.
            if (it?.success?.hasStrangerSmell() == true) {
                startFlickStrangerSmellIcon()
            } else {
                stopFlickStrangerSmellIcon()
            }
            it?.success?.fanLevel()
                ?.apply { startFanRotateByLevel(this) }

        })
        arguments?.also {
            (it.getSerializable(DEVICE_DATA) as DeviceEntity?)?.also { dev ->
                this.mAirPurifierDevice = dev
                this.thingType = dev.deviceTypeToken
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated through data binding so that `binding.model` in the observer can
        // drive bound views.
        binding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_air_purifier, container, false
        )

        setMarginStatusBar(binding.root, R.id.height_status_bar)
        // Fan tick labels: BA400 has three speeds plus auto, PO600 and PO800 have five speeds plus
        // auto. The last tick is always auto, which generateCommand turns into FanValue.AUTO.
        val textTickModel = arrayOf("1",
            "2",
            "3",
            getString(R.string.air_purifier_auto_spd))
        val textTickModelPO800 = arrayOf("1",
            "2",
            "3",
            "4",
            "5",
            getString(R.string.air_purifier_auto_spd))

        // Humidity tick labels: tick 0 is off and ticks 1 to 3 are 40%, 50% and 60%; doSendCmd and
        // generateCommand send tick 3 as 4, not 3.
        val textTickHumidityPO600 = arrayOf(getString(R.string.air_purifier_off_humidity),
            "40%",
            "50%",
            "60%")
        val textTickHumidityPO800 = arrayOf(getString(R.string.air_purifier_off_humidity),
            "40%",
            "50%",
            "60%")

        // Other thing types keep the layout's default slider settings.
        when (thingType) {
            ThingType.AirPurifier_BA400.type -> {
                binding.sbFan.max = 4f
                binding.sbFan.tickCount = 4
                binding.sbFan.customTickTexts(textTickModel)
                binding.sbFan.setProgress(1f)
            }
            ThingType.AirPurifier_PO600.type -> {
                binding.sbFan.max = 6f
                binding.sbFan.tickCount = 6
                // PO600 uses the same six fan ticks as PO800.
                binding.sbFan.customTickTexts(textTickModelPO800)
                binding.sbFan.setProgress(1f)
                binding.sbHumidify.max = 3f
                binding.sbHumidify.tickCount = 4
                binding.sbHumidify.customTickTexts(textTickHumidityPO600)
                binding.sbHumidify.setProgress(1f)
            }
            ThingType.AirPurifier_PO800.type -> {
                binding.sbFan.max = 6f
                binding.sbFan.tickCount = 6
                binding.sbFan.customTickTexts(textTickModelPO800)
                binding.sbFan.setProgress(1f)
                binding.sbHumidify.max = 3f
                binding.sbHumidify.tickCount = 4
                binding.sbHumidify.customTickTexts(textTickHumidityPO800)
                binding.sbHumidify.setProgress(1f)

            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back pops one fragment and then asks for fresh device state, so the previous screen
        // shows current values.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                backFragment(1)
                doGetStateDevice()
            }
        })

        setTitle(view, mAirPurifierDevice?.deviceName.toString())
        // Status text and schedule visibility are set from the arguments first, then possibly
        // replaced by the cached MQTT state below.
        this.initStateDevice(this.mAirPurifierDevice)
        setupActionDevice()
        val stateData = MapStateService.getInstance().mapState
        val deviceToken = mAirPurifierDevice?.deviceToken ?: ""
        Log.e(TAG, "[LOAD DATA] onViewCreated  -- DEVICE TOKEN:  $deviceToken")
        // Cached state is used only if its JSON contains "pwr"; handleDisplaySave also needs every
        // other key it reads to be present, or JSONObject throws.
        if (stateData != null && stateData.containsKey(deviceToken)) {
            val data = stateData[deviceToken]
            Log.e(TAG, "[LOAD DATA] onViewCreated  -- data:  $data")

            if (!data.isNullOrEmpty() && data.contains("pwr")) {
                if (mAirPurifierDevice?.isDisconnected!!.not()) {
                    requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
                        if (isDemoAccount || !isOwnerOrAdmin) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }

                    handleDisplaySave(data)
                } else {
                    requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
                        View.GONE

                }

            }
        }

        // With no gateway password stored, the state topic comes from the device's gateway
        // configuration map under "state_topic"; otherwise the shared persistence topic is used.
        // doSendCmd picks the demo topic the same way.
        val result = if (AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()) {
            AppUtils.getValueFromKey(mAirPurifierDevice?.configurationGatewayHashMap,
                "state_topic")
        } else {
            PersistenceService.persistenceTopic

        }
        setTopic(result)
        MapStateService.getInstance().mapState

        // Each toggle handler follows one pattern: flip the 0/1 field, swap the button for its
        // spinner, send, then record the channel so handleView can swap them back.
        requireView().findViewById<ImageButton>(R.id.ibCreateIon).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                commandCreateIon = if (commandCreateIon == 1) 0 else 1
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_ion).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibCreateIon).visibility =
                    View.INVISIBLE
                doSendCmd("anion", commandCreateIon.toString())
                clickChannel = "anion"
                hashMap[clickChannel] = commandCreateIon

            }
        })

        requireView().findViewById<ImageButton>(R.id.ibSound).setOnClickListener(object :
            View.OnClickListener {

            override fun onClick(p0: View?) {
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_mute).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibSound).visibility = View.INVISIBLE
                commandMute = if (commandMute == 1) 0 else 1
                doSendCmd("mute", commandMute.toString())
                clickChannel = "mute"
                hashMap[clickChannel] = commandMute
            }

        })

        requireView().findViewById<ImageButton>(R.id.ibLight).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_uv).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibLight).visibility = View.INVISIBLE
                commandUv = if (commandUv == 1) 0 else 1
                doSendCmd("uv", commandUv.toString())
                clickChannel = "uv"
                hashMap[clickChannel] = commandUv
            }
        })

        requireView().findViewById<ImageButton>(R.id.ibLock).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_lock).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibLock).visibility = View.INVISIBLE
                commandLock = if (commandLock == 1) 0 else 1
                doSendCmd("lock", commandLock.toString())
                clickChannel = "lock"
                hashMap[clickChannel] = commandLock

            }
        })

        requireView().findViewById<ImageButton>(R.id.ibSleep).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {

                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_sleep).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibSleep).visibility = View.INVISIBLE


                // Cycles the mode: manual (2) or auto (4) go to sleep (1), and sleep or any other
                // value goes to manual. For example, 4 becomes 1, and a second tap makes it 2.
                commandSleep =
                    if (commandSleep == ModeValue.MANUAL.value || commandSleep == ModeValue.AUTO.value) {
                        ModeValue.SLEEP.value
                    } else {
                        ModeValue.MANUAL.value
                    }
                isSwitchFromSleepModeToManualMode = commandSleep != ModeValue.SLEEP.value
                doSendCmd("mode", commandSleep.toString())
                clickChannel = "mode"
                hashMap[clickChannel] = commandSleep


            }
        })

        // Progress when a drag starts, kept so that lifting the finger on the same tick sends
        // nothing.
        var oldProgress = 1
        requireView().findViewById<TickSeekBar>(R.id.sbFan).setOnSeekChangeListener(object :
            OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {
            }

            override fun onStartTrackingTouch(seekBar: TickSeekBar?) {
                oldProgress = seekBar!!.progress
            }

            override fun onStopTrackingTouch(seekBar: TickSeekBar?) {
                // Sends when the tick changed, or when the tick is 1 in sleep mode and the stored
                // speed index is not FanValue.SILENT.value. That lets tick 1 be sent again to
                // leave sleep-mode silent speed.
                if (seekBar == null || (seekBar.progress == oldProgress).not() || (seekBar.progress == 1 && commandSleep == ModeValue.SLEEP.value && commandSpd != FanValue.SILENT.value)) {
                    // Moving the fan by hand leaves auto mode, so the config JSON built next
                    // carries manual mode. On BA400, generateCommand switches it back to auto if
                    // the auto tick is chosen.
                    if (commandSleep == ModeValue.AUTO.value) {
                        commandSleep = ModeValue.MANUAL.value
                    }
                    clickChannel = "spd"
                    doSendCmd("spd", seekBar!!.progress.toString())
                    hashMap[clickChannel] = seekBar.progress
                }
            }


        })

        // Same change check as the fan slider, but without a sleep-mode exception.
        var oldHumiProgress = 1
        requireView().findViewById<TickSeekBar>(R.id.sbHumidify)
            .setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams?) {
                }

                override fun onStartTrackingTouch(seekBar: TickSeekBar?) {
                    oldHumiProgress = seekBar!!.progress
                }

                override fun onStopTrackingTouch(seekBar: TickSeekBar?) {
                    if (seekBar == null || (seekBar.progress == oldHumiProgress).not()) {
                        doSendCmd("humier", seekBar?.progress.toString())
                        clickChannel = "humier"
                        hashMap[clickChannel] = seekBar?.progress!!

                    }
                }
            })

        requireView().findViewById<ImageButton>(R.id.ibOnOff).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                commandONOff = if (commandONOff == 1) 0 else 1

                // PO800 only: zeroes both timer fields so that generateCommand sends them as 0
                // with the power change.
                if (thingType == ThingType.AirPurifier_PO800.type) {
                    timer = 0
                    time = 0
                }
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibOnOff).visibility = View.INVISIBLE
                doSendCmd("pwr", commandONOff.toString())
                clickChannel = "pwr"
                hashMap[clickChannel] = commandONOff

            }
        })

        // Copies the argument's state onto the same entity. A disconnected device also gets the
        // disconnected image at once.
        updateStatus(mAirPurifierDevice!!.isDisconnected,
            if (mAirPurifierDevice!!.isActive) "active" else "off")
        requireView().findViewById<AppCompatImageButton>(R.id.img_schedule).visibility =
            if (mAirPurifierDevice!!.isDisconnected || isDemoAccount || !isOwnerOrAdmin) {
                View.GONE

            } else {
                View.VISIBLE
            }

    }


    override fun onResume() {
        super.onResume()
        isPauseScreen = false
        // Dismisses the shared alert dialog whenever this screen comes back to the front.
        SingletonAlertDialog.instance!!.dismiss()
    }

    override fun onPause() {
        super.onPause()
        // The pause flag is set and the timers are stopped only on the non-openHAB path.
        if (!openHabAvailable()) {
            isPauseScreen = true
            countdownTimerToDisconnect.cancel()
            countdownTimerToUpdateData.cancel()
        }
    }

    override fun onDetach() {
        // Posted before super.onDetach, so listeners learn that modes need refreshing while this
        // fragment is still attached.
        EventBus.getDefault().post(MsgRefreshNeededMode())
        super.onDetach()

    }

    /**
     * Assigned in onCreate through AirPurifierViewModelFactory; it is read in handleDisplaySave
     * and handleDisconnectData.
     */
    internal lateinit var viewModel: AirPurifierViewModel
    /**
     * Parses one cached state JSON into AirPurifierSave and feeds it to the view model, whose
     * observer then redraws the screen. Numbers read as doubles go through BigDecimal before
     * becoming Float.
     */
    private fun handleDisplaySave(data: String) {
        val obj = JSONObject(data)
        val pwr = obj.getInt("pwr")
        val pm25 = BigDecimal.valueOf(obj.getDouble("pm25")).toFloat()
        val temp = BigDecimal.valueOf(obj.getDouble("temp")).toFloat()
        val humi = BigDecimal.valueOf(obj.getDouble("humi")).toFloat()
        val smel = BigDecimal.valueOf(obj.getDouble("smel")).toFloat()
        val lux = obj.getInt("lux")
        val aqi = obj.getInt("aqi")
        val mode = obj.getInt("mode")
        val spd = obj.getInt("spd")
        val humier = obj.getInt("humier")
        val anion = obj.getInt("anion")
        val mute = obj.getInt("mute")
        val lock = obj.getInt("lock")
        val timer = obj.getInt("timer")
        val time = obj.getInt("time")
        val warn = obj.getInt("warn")
        val uv = obj.getInt("uv")
        val isActive = obj.getBoolean("isActive")
        // The JSON key is "isDisconnect", not "isDisconnected".
        val isDisconnected = obj.getBoolean("isDisconnect")

        // Turns the FanValue bit into a slider index, for example spd 8 (HIGH) becomes 3 and spd
        // 64 (AUTO) becomes 6. An unknown value falls back to 1, the LOW tick.
        val spdValue = when (spd) {
            FanValue.SILENT.value -> 0
            FanValue.LOW.value -> 1
            FanValue.MEDIUM.value -> 2
            FanValue.HIGH.value -> 3
            FanValue.TURBO.value -> 4
            FanValue.MAXSPEED.value -> 5
            FanValue.AUTO.value -> 6
            else -> 1
        }

        // BA400 slider ticks depend on the mode: three in sleep mode, four otherwise. They must be
        // set before observerData moves the slider.
        if (thingType == ThingType.AirPurifier_BA400.type) {
            updateFanSpeedByModeBA400(mode)
        }

        val oldData = AirPurifierSave(pwr,
            pm25,
            temp,
            humi,
            smel,
            lux,
            aqi,
            mode,
            spdValue,
            humier,
            anion,
            mute,
            lock,
            timer,
            time,
            warn,
            uv)
        Log.e(TAG, "handleDisplaySave oldData " + oldData)
        // The second argument is passed as an empty string.
        val saveData = AirPurifierMqttData(thingType,
            "",
            oldData,
            isActive,
            isDisconnected)

        viewModel.updateData(saveData)
    }

    /**
     * Reapplies the last cached state with the disconnected flag forced to the argument;
     * countdownTimerToDisconnect calls it with true. Nothing happens if the device has no cached
     * entry or the entry is empty.
     */
    internal fun handleDisconnectData(isDisconnected: Boolean) {
        val stateData = MapStateService.getInstance().mapState
        val deviceToken = mAirPurifierDevice?.deviceToken ?: ""
        if (stateData != null && stateData.containsKey(deviceToken)) {

            val data = stateData[deviceToken]
            if (!data.isNullOrEmpty()) {
                // handle display value here
                val obj = JSONObject(data)
                val pwr = obj.getInt("pwr")
                val pm25 = BigDecimal.valueOf(obj.getDouble("pm25")).toFloat()
                val temp = BigDecimal.valueOf(obj.getDouble("temp")).toFloat()
                val humi = BigDecimal.valueOf(obj.getDouble("humi")).toFloat()
                val smel = BigDecimal.valueOf(obj.getDouble("smel")).toFloat()
                val lux = obj.getInt("lux")
                val aqi = obj.getInt("aqi")
                val mode = obj.getInt("mode")
                val spd = obj.getInt("spd")
                val humier = obj.getInt("humier")
                val anion = obj.getInt("anion")
                val mute = obj.getInt("mute")
                val lock = obj.getInt("lock")
                val timer = obj.getInt("timer")
                val time = obj.getInt("time")
                val warn = obj.getInt("warn")
                val uv = obj.getInt("uv")
                val isActive = obj.getBoolean("isActive")
                val spdValue = when (spd) {
                    FanValue.SILENT.value -> 0
                    FanValue.LOW.value -> 1
                    FanValue.MEDIUM.value -> 2
                    FanValue.HIGH.value -> 3
                    FanValue.TURBO.value -> 4
                    FanValue.MAXSPEED.value -> 5
                    FanValue.AUTO.value -> 6
                    else -> 1
                }
                if (thingType == ThingType.AirPurifier_BA400.type) {
                    updateFanSpeedByModeBA400(mode)
                }

                val oldData = AirPurifierSave(pwr,
                    pm25,
                    temp,
                    humi,
                    smel,
                    lux,
                    aqi,
                    mode,
                    spdValue,
                    humier,
                    anion,
                    mute,
                    lock,
                    timer,
                    time,
                    warn,
                    uv)

                Log.e(TAG, "handleDisconnectData " + oldData)
                val saveData = AirPurifierMqttData(thingType,
                    "",
                    oldData,
                    isActive,
                    isDisconnected)
                viewModel.updateData(saveData)
            }
        }

    }

    /**
     * Locks every control while a non-demo command is in flight; enableButton undoes this when the
     * observer sees a connected state.
     */
    private fun disableButton() {
        requireView().findViewById<ImageButton>(R.id.ibCreateIon).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.ibLight).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.ibLock).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.ibSound).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.ibSleep).isEnabled = false
        requireView().findViewById<TickSeekBar>(R.id.sbFan).isEnabled = false
        requireView().findViewById<TickSeekBar>(R.id.sbHumidify).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.ibOnOff).isEnabled = false
    }

    private fun enableButton() {
        requireView().findViewById<ImageButton>(R.id.ibCreateIon).isEnabled = true
        requireView().findViewById<ImageButton>(R.id.ibLight).isEnabled = true
        requireView().findViewById<ImageButton>(R.id.ibLock).isEnabled = true
        requireView().findViewById<ImageButton>(R.id.ibSound).isEnabled = true
        requireView().findViewById<ImageButton>(R.id.ibSleep).isEnabled = true
        requireView().findViewById<TickSeekBar>(R.id.sbFan).isEnabled = true
        requireView().findViewById<TickSeekBar>(R.id.sbHumidify).isEnabled = true
        requireView().findViewById<ImageButton>(R.id.ibOnOff).isEnabled = true
    }

    /**
     * Copies the reported state into the command fields, so the next toggle flips the real device
     * value, and then updates the widgets. handleView runs first, so the spinner from the last
     * click clears on any incoming state.
     */
    private fun observerData(data: AirPurifierSave) {
        handleView()
        commandONOff = data.pwr
        commandLock = data.lock
        commandCreateIon = data.anion
        commandUv = data.uv
        commandMute = data.mute
        commandSleep = data.mode
        commandSpd = data.spd
        timer = data.timer
        time = data.time
        // The moon icon is enabled when the device is sleeping at speed index 0, or whenever it is
        // unlocked.
        binding.ivMoon.isEnabled =
            (data.mode == ModeValue.SLEEP.value && data.spd == 0) || (data.lock == 0)
        binding.sbHumidify.setProgress(data.humi)
        // A locked device freezes both sliders.
        if (data.lock == 1) {
            binding.sbFan.isEnabled = false
            binding.sbHumidify.isEnabled = false

        } else {
            binding.sbFan.isEnabled = true
            binding.sbHumidify.isEnabled = true
        }

        // In BA400 auto mode the fan slider sits on tick 4 (auto) whatever the reported speed is.
        if (thingType == ThingType.AirPurifier_BA400.type
            && data.mode == ModeValue.AUTO.value
        ) {
            requireView().findViewById<TickSeekBar>(R.id.sbFan).setProgress(4f)

        } else {
            requireView().findViewById<TickSeekBar>(R.id.sbFan).setProgress(data.spd.toFloat())
        }

        requireView().findViewById<TickSeekBar>(R.id.sbHumidify).setProgress(data.humier.toFloat())
        // Scheduling is hidden while the device is locked or off, or for demo and non-admin users.
        requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
            if (data.lock == 1 || data.pwr == 0 || isDemoAccount || !isOwnerOrAdmin) {
                View.GONE

            } else {
                View.VISIBLE
            }

        requireView().findViewById<ImageView>(R.id.txt_edit)?.isClickable =
            if (data.lock == 1) false else true

        handleTextView(data)

        updateStateDisconnected(false,
            requireView().findViewById<SimpleDraweeView>(R.id.img_device))
    }

    /**
     * Swaps the spinner of the last clicked toggle back for its button; a slider only needs to be
     * re-enabled. The main power spinner is hidden in every case, and clickChannel is cleared so
     * that the next update does not repeat this.
     */
    private fun handleView() {
        Log.e(TAG, "[RECEIVE DATA] handleView when receive data clickChannel $clickChannel")
        when (clickChannel) {
            "lock" -> {
                requireView().findViewById<ImageButton>(R.id.ibLock).visibility = View.VISIBLE
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_lock).visibility =
                    View.GONE
            }
            "mute" -> {
                requireView().findViewById<ImageButton>(R.id.ibSound).visibility = View.VISIBLE
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_mute).visibility =
                    View.GONE
            }
            "anion" -> {
                requireView().findViewById<ImageButton>(R.id.ibCreateIon).visibility =
                    View.VISIBLE
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_ion).visibility =
                    View.GONE
            }
            "uv" -> {
                requireView().findViewById<ImageButton>(R.id.ibLight).visibility = View.VISIBLE
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_uv).visibility =
                    View.GONE
            }
            "mode" -> {
                requireView().findViewById<ImageButton>(R.id.ibSleep).visibility = View.VISIBLE
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd_sleep).visibility =
                    View.GONE
            }

            "spd" -> requireView().findViewById<TickSeekBar>(R.id.sbFan).isEnabled = true
            "humier" -> requireView().findViewById<TickSeekBar>(R.id.sbHumidify).isEnabled = true
        }
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cmd).visibility = View.GONE
        clickChannel = ""

    }

    /**
     * Bold text marks an active feature. For tvSleep the value is a mode, so only sleep (1) shows
     * bold.
     */
    private fun handleTextView(item: AirPurifierSave) {
        val tvCreateIon = requireView().findViewById<TextView>(R.id.tvCreateIon)
        setTextStyle(tvCreateIon, item.anion)
        val tvUv = requireView().findViewById<TextView>(R.id.tvUv)
        setTextStyle(tvUv, item.uv)
        val tvSleep = requireView().findViewById<TextView>(R.id.tvSleep)
        setTextStyle(tvSleep, item.mode)
        val tvLock = requireView().findViewById<TextView>(R.id.tvLock)
        setTextStyle(tvLock, item.lock)
        val tvMute = requireView().findViewById<TextView>(R.id.tvMute)
        setTextStyle(tvMute, item.mute)
    }

    private fun setTextStyle(view: TextView, status: Int) {
        if (status == 1) {
            view.typeface = Typeface.DEFAULT_BOLD
        } else {
            view.typeface = Typeface.DEFAULT
        }
    }


    /**
     * Looks up the item for channelName, then sends by one of three routes: the demo sender, a
     * coroutine fallback that sends the full config JSON to the "config" item when no openHAB IP
     * is saved or openHAB is unavailable, or an openHAB REST call. Some REST channels are
     * rewritten before sending.
     */
    protected open fun doSendCmd(channelName: String, command: String) {
        // After the fragment is detached, requireView and context calls below would fail, so the
        // method returns early.
        if (isAdded.not()) {
            return
        }

        // The first item linked to the channel, or "" when there is none.
        this.mChannelLink = AppUtils.getItemValueList(
            mAirPurifierDevice?.itemChannelLinkHashMap, channelName)?.getOrNull(0) ?: ""

        isSendingCmd = true

        if (isDemoAccount) {
            val result = if (AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()) {
                AppUtils.getValueFromKey(mAirPurifierDevice?.configurationGatewayHashMap,
                    "state_topic")
            } else {
                PersistenceService.persistenceTopic

            }

            // Demo accounts send the generated config to the demo state topic instead of to a real
            // device.
            DemoDataUtils.instance.sendDemoCommand(result, mAirPurifierDevice ?: DeviceEntity(),
                mChannelLink,
                generateCommand( mChannelLink))
        } else {
            val savedIp =
                PreferencesUtiles.getSpString(context, "openhab_ip", "")
            disableButton()
            // Without a saved openHAB address, or when openHAB is down, the whole config JSON goes
            // to the "config" item; generateCommand gets channelName here, so the mode and sleep
            // rules in it see the real channel.
            if (savedIp.isNullOrEmpty() || openHabAvailable().not()) {

                mChannelLink = (AppUtils.getItemValueList(
                    mAirPurifierDevice?.itemChannelLinkHashMap, "config")?.getOrNull(0) ?: "").also {
                    mChannelLink = it
                }
                doCallCmdSwAsync(mChannelLink, generateCommand(channelName))
            } else {
                // Default REST path: the raw command string, such as "1" or "0", goes to the
                // channel's own item.
                var call: Call<Void> =
                    ApiUtils.getThingService(getServerOpenHabIp())
                        .sendCmd(this.mChannelLink, command)

                if (channelName == "humier") {
                    // Humidity ticks become level values: "3" is sent as 4 and any unknown input
                    // as 0, so tick 3 and "4" match the mapping in generateCommand.
                    val typeHumi = when (command) {
                        "0" -> 0
                        "1" -> 1
                        "2" -> 2
                        "3" -> 4
                        else -> 0
                    }
                    call =
                        ApiUtils.getThingService(getServerOpenHabIp())
                            .sendCmd(this.mChannelLink, typeHumi.toString())

                }

                // Fan speed is not sent to its own item: the full config JSON goes to the "config"
                // item. generateCommand receives the link, not "spd", so its sleep-mode tick-1
                // rule applies.
                if (channelName == "spd") {
                    mChannelLink = (AppUtils.getItemValueList(
                        mAirPurifierDevice?.itemChannelLinkHashMap, "config")?.getOrNull(0) ?: "").also {
                        mChannelLink = it
                    }

                    val auto = generateCommand(mChannelLink)

                    call = ApiUtils.getThingService(getServerOpenHabIp())
                        .sendCmd(this.mChannelLink, auto)

                }

                // Only switching into sleep mode (command "1") is sent as full config; switching
                // to manual uses the raw mode item.
                if (channelName == "mode" && command == "1") {
                    mChannelLink = (AppUtils.getItemValueList(
                        mAirPurifierDevice?.itemChannelLinkHashMap, "config")?.getOrNull(0) ?: "").also {
                        mChannelLink = it
                    }

                    val mode = generateCommand(channelName)
                    call = ApiUtils.getThingService(getServerOpenHabIp())
                        .sendCmd(this.mChannelLink, mode)

                }
                // The callbacks clear isSendingCmd in every outcome; none of them re-enables the
                // buttons, which waits for the next state update.
                ApiCallListener.callApi(activity,
                    call,
                    "SendCmd",
                    object : ApiResponseListener<Void?> {
                        override fun success(strApiName: String, response: Void?) {
                            Log.e(TAG, "[SEND COMMAND TO GW] ---> SUCCESS")
                            isSendingCmd = false
                        }

                        // On error or failure, the command is retried through the view model. It
                        // sends the whole config JSON to the "config" item.
                        override fun error(strApiName: String, error: String) {
                            val link = configChannelLink()
                            doCallCmdSwAsync(link, generateCommand(if (channelName == "spd") link else channelName))
                            isSendingCmd = false
                        }

                        override fun failure(strApiName: String, message: String) {
                            val link = configChannelLink()
                            doCallCmdSwAsync(link, generateCommand(if (channelName == "spd") link else channelName))
                            isSendingCmd = false
                        }
                    })
            }
        }
    }

    /**
     * Same "config" lookup as used inline in doSendCmd: the first linked item, or "" when there is
     * none.
     */
    private fun configChannelLink(): String =
        AppUtils.getItemValueList(
            mAirPurifierDevice?.itemChannelLinkHashMap, "config")?.getOrNull(0) ?: ""

    /**
     * Fire-and-forget send through the package-level sendCmdSw in a new coroutine; it is open so
     * that a subclass can replace the send.
     */
    protected open fun doCallCmdSwAsync(channelLink: String, command: String): Job =
        launch {

            sendCmdSw(channelLink, command)
        }


    //update numberOfProcess of SeekBar Fan when BA400 AirPurifier change Mode function
    internal fun updateFanSpeedByModeBA400(mode: Int) {
        if (mode == ModeValue.SLEEP.value) {
            val textTickModel = arrayOf("1", "2", "3")
            binding.sbFan.max = 3f
            binding.sbFan.tickCount = 3
            binding.sbFan.customTickTexts(textTickModel)
        } else {
            val textTickModel = arrayOf("1",
                "2",
                "3",
                getString(R.string.air_purifier_auto_spd))
            binding.sbFan.max = 4f
            binding.sbFan.tickCount = 4
            binding.sbFan.customTickTexts(textTickModel)
        }
    }


    /**
     * Convert control to json String
     */
    private fun generateCommand(channel: String): String {
        var config: AirPurifierConfig?
        val json: String
        try {
            config = null
            if (device?.deviceToken != null) {
                val pwr = commandONOff
                var mode = commandSleep
                var spd = 0
                var humier = 0
                // BA400 reads ticks 1 to 4 as LOW, MEDIUM, HIGH and AUTO; any other tick sends
                // LOW.
                if (thingType == ThingType.AirPurifier_BA400.type) {
                    when (requireView().findViewById<TickSeekBar>(R.id.sbFan).progress) {
                        1 -> spd = FanValue.LOW.value
                        2 -> spd = FanValue.MEDIUM.value
                        3 -> spd = FanValue.HIGH.value
                        4 -> spd = FanValue.AUTO.value
                        else -> spd = FanValue.LOW.value
                    }

                    // On BA400 the auto tick also overrides the mode to auto, unless the channel
                    // is "mode"; then the mode stays as commandSleep.
                    if (requireView().findViewById<TickSeekBar>(R.id.sbFan).progress == 4) {
                        mode = ModeValue.AUTO.value
                    }

                    //When mode change Sleep allow max = 3
                    updateFanSpeedByModeBA400(commandSleep)
                    if (channel == "mode") {
                        mode = commandSleep
                    }
                } else {
                    // PO600 and PO800 read ticks 1 to 6 as bit values. For example, tick 5 gives
                    // MAXSPEED (32) and tick 6 gives AUTO (64).
                    when (requireView().findViewById<TickSeekBar>(R.id.sbFan).progress) {
                        1 -> spd =
                            if (channel != "spd" && commandSleep == ModeValue.SLEEP.value) {
                                if (commandSpd != 0) {
                                    FanValue.LOW.value
                                } else {
                                    FanValue.SILENT.value
                                }
                            } else {
                                FanValue.LOW.value
                            }
                        2 -> spd = FanValue.MEDIUM.value
                        3 -> spd = FanValue.HIGH.value
                        4 -> spd = FanValue.TURBO.value
                        5 -> spd = FanValue.MAXSPEED.value
                        6 -> spd = FanValue.AUTO.value
                        else -> spd = FanValue.LOW.value
                    }
                }
                if (thingType == ThingType.AirPurifier_PO600.type) {
                    // PO600 humidity ticks 0 to 3 map to 0, 1, 2 and 4; any other tick leaves
                    // humier at 0.
                    when (requireView().findViewById<TickSeekBar>(R.id.sbHumidify).progress) {
                        0 -> humier = 0
                        1 -> humier = 1
                        2 -> humier = 2
                        3 -> humier = 4

                    }
                } else if (thingType == ThingType.AirPurifier_PO800.type) {
                    // PO800 uses the same mapping, with more cases for higher ticks.
                    when (requireView().findViewById<TickSeekBar>(R.id.sbHumidify).progress) {
                        0 -> humier = 0
                        1 -> humier = 1
                        2 -> humier = 2
                        3 -> humier = 4
                        4 -> humier = 8
                        5 -> humier = 16
                        6 -> humier = 32
                    }
                }
                val anion = commandCreateIon
                val lock = commandLock
                // The speed actually sent. In sleep mode it is forced to 1, the SILENT bit: on the
                // openHAB path unless the channel string contains "config", and otherwise only
                // when the channel is "mode". Example: PO800 in manual mode at tick 5 sends 32.
                val pm25Setup = if (openHabAvailable()) {
                    if (mode == ModeValue.SLEEP.value && !channel.contains("config")) {
                        1
                    } else {
                        spd
                    }
                } else {
                    if (mode == ModeValue.SLEEP.value) {
                        if (channel == "mode") {
                            1
                        } else {
                            spd
                        }
                    } else {
                        spd
                    }
                }
                val mute = commandMute
                val uv = commandUv

                // A timer value of 1 is rewritten to 3 in the field itself, so it stays 3 until
                // observerData next loads device state.
                if (timer == 1) {
                    timer = 3
                }

                // Field order follows the AirPurifierConfig constructor: the speed goes in third,
                // after mode.
                config = AirPurifierConfig(pwr,
                    mode,
                    pm25Setup,
                    humier,
                    anion,
                    lock,
                    timer,
                    time,
                    mute,
                    uv)
            }
            Log.e(TAG, "[SEND DATA]: $config")

            json = Gson().toJson(config)
        } catch (exx: java.lang.Exception) {
            return ""
        }
        return json
    }

    /**
     * Sets the status line from the DeviceEntity: firmware updating wins over everything else,
     * then disconnected, shown in red as "initializing" or "disconnected", then normal. It returns
     * early when the fragment is not attached or the status view is missing.
     */
    private fun initStateDevice(device: DeviceEntity?) {
        if (!isAdded || isDetached || isDestroyed) return
        val isDisconnected = device?.isDisconnected ?: false
        if (requireView().findViewById<TextView>(R.id.device_status_value) == null) return
        var status: String
        status = if (device != null && device.isFirmUpdating) {
            requireView().findViewById<TextView>(R.id.device_status_value)
                ?.setTextColor(resources.getColor(R.color.black))
            getString(R.string.status_updating)
        } else {
            if (isDisconnected) {
                requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
                    View.GONE

                requireView().findViewById<TextView>(R.id.device_status_value)
                    ?.setTextColor(resources.getColor(R.color.red))
                // isShowTextInitializing decides from the raw MQTT status whether to show
                // "initializing" or "disconnected".
                if (isShowTextInitializing(device?.statusRealFromMQTT)) {
                    getString(R.string.initializing)
                } else {
                    getString(R.string.disconnected)
                }

            } else {
                requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility =
                    if (isDemoAccount || !isOwnerOrAdmin) {
                        View.GONE

                    } else {
                        View.VISIBLE
                    }
                requireView().findViewById<TextView>(R.id.device_status_value)
                    ?.setTextColor(resources.getColor(R.color.black))
                getString(R.string.sensor_normal)
            }
        }
        requireView().findViewById<TextView>(R.id.device_status_value)?.text = status
    }

    /**
     * Registers the topic with the MQTT response service and then starts or reuses the connection
     * for it.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }


    /**
     * Uses the same test as doSendCmd: with no saved openHAB IP or openHAB unavailable it uses the
     * non-openHAB MQTT start; otherwise it connects first if needed, or just subscribes.
     */
    private fun startMQTT(vararg topic: String) {
        if (isDestroyed) return

        val savedIp =
            PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (savedIp.isNullOrEmpty() || isOpenHabAvailable.not()) {
            startMQTTSw(*topic)
        } else {
            if (isMqttConnected().not()) {
                startConnectMQTT(savedIp, false, *topic)

            } else {
                subscribeTopic(*topic)
            }
        }

    }

    /**
     * Runs in the view's lifecycle scope, so any pending save is cancelled when the view is
     * destroyed; viewLifecycleOwner throws if there is no view.
     */
    private fun saveData(vararg params: MqttMsgInfo?) {
        viewLifecycleOwner.lifecycleScope.launch {
            saveDataUpdate(*params)
        }
    }


    /**
     * Forwards each non-null message that arrives to saveData; null messages are ignored.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        info?.apply {
            saveData(this)
        }

    }


    /**
     * Writes the connection state and status onto the shared device entity. Only the disconnected
     * case changes the image here; the connected look comes from the observer.
     */
    private fun updateStatus(isDisconnected: Boolean, status: String) {
        if (isDestroyed) return
        mAirPurifierDevice!!.isDisconnected = isDisconnected
        mAirPurifierDevice!!.status = status

        if (isDisconnected) updateStateDisconnected(true,
            requireView().findViewById<SimpleDraweeView>(R.id.img_device))

    }


    /**
     * EventBus calls this on the thread that posted the event. It applies the new name and flags
     * the change.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(msg: MsgUpdateDeviceName?) {
        if (msg == null) return
        updateDevice(msg)
        isChangedDeviceName = true
    }


    /**
     * Fades the smell icon from fully opaque to transparent and back every 200 ms until
     * stopFlickStrangerSmellIcon clears it.
     */
    private fun startFlickStrangerSmellIcon() {
        val animation: Animation = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 200
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
        requireView().findViewById<ImageView>(R.id.imgSmellCensor).startAnimation(animation)
    }

    private fun stopFlickStrangerSmellIcon() {
        requireView().findViewById<ImageView>(R.id.imgSmellCensor).clearAnimation()
    }

    private fun startFanRotateByLevel(level: Int) {
    }

    companion object {
        private const val DEVICE_DATA = "device_data"
        private const val TAG = "AirPurifierFragment"
        /**
         * 3 * 50 * 1000 = 150,000 ms, so 150 seconds of silence before the screen is marked
         * disconnected.
         */
        private const val TIME_OUT_TO_DISCONNECT = 3 * 50 * 1000
        private const val TIME_OUT_TO_UPDATE_DATA = 5 * 1000

        /**
         * The device travels as a Serializable under DEVICE_DATA; onCreate reads it back from the
         * arguments.
         */
        fun newInstance(deviceEntity: DeviceEntity): AirPurifierFragment {
            return AirPurifierFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(DEVICE_DATA, deviceEntity)
                }
            }
        }
    }

    //Timer
    internal val countdownTimerToDisconnect =
        object : CountDownTimer(TIME_OUT_TO_DISCONNECT.toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                handleDisconnectData(true)
            }
        }
    /**
     * Counts 5 seconds; its ticks and finish do nothing, and onPause cancels it.
     */
    internal val countdownTimerToUpdateData =
        object : CountDownTimer(TIME_OUT_TO_UPDATE_DATA.toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }

    /**
     * Mode numbers as the device reports and accepts them; they are single bits, not a sequence.
     */
    enum class ModeValue(val value: Int) {
        SLEEP(1),
        MANUAL(2),
        AUTO(4)
    }

    /**
     * Fan speeds as single-bit flags. handleDisplaySave turns them into slider indexes 0 to 6, and
     * generateCommand turns the indexes back into flags.
     */
    enum class FanValue(val value: Int) {
        SILENT(1),
        LOW(2),
        MEDIUM(4),
        HIGH(8),
        TURBO(16),
        MAXSPEED(32),
        AUTO(64)
    }
}
