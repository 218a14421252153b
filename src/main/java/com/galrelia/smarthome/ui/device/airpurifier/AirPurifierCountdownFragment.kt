/*
 * Shows and controls the off-timer of an air purifier: the user picks a number of hours, starts or
 * cancels the timer, and watches the remaining time count down. Device state reaches the screen
 * along two paths, and both end in viewModel.updateData. handleDisplaySave renders the cached JSON
 * in MapStateService when the view is created. saveData merges each incoming MQTT message over
 * that cached JSON. The dataResponse observer copies the state into the pwr…uv fields, restarts or
 * stops the java.util.Timer countdown, and leaves the screen when power is off. Start and cancel
 * serialize those fields through generateCommand and send them either to the server stored under
 * openhab_ip or through doCallCmdSwAsync. The observer is registered in onCreate but uses binding
 * and requireView, so it relies on LiveData delivering only after the view exists.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.databinding.FragmentAirPurifierCountdownBinding
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.AirPurifierService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierConfig
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierViewModel
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierViewModelFactory
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The fragment is created through newInstance. mDevice, the MQTT helpers, the dialog helpers and
 * backFragment are used here but not declared in this class; they are reached through
 * BasePlanFragment.
 */
class AirPurifierCountdownFragment: BasePlanFragment() {

    /**
     * Assigned in onCreateView; lateinit, so any use before the view is inflated throws.
     */
    private lateinit var binding: FragmentAirPurifierCountdownBinding
    /**
     * Always an AirPurifierService after onCreate; only doCallCmdSwAsync uses it.
     */
    private var mDimmerService: ICommandService? = null
    /**
     * Holds the channel link resolved by the latest doSendCmd; each send overwrites it.
     */
    protected var mChannelLink: String = ""
    /**
     * doSendCmd sets this to true, and every outcome of a send sets it back to false.
     */
    protected var isSendingCmd = false
    /**
     * pwr through uv mirror the last device state the observer received, and generateCommand
     * serializes them as they stand. So a start or cancel command always carries the latest known
     * state, plus the timer and time values the click handler has just set.
     */
    var pwr = 0
    var mode = 0
    var spd = 0
    var humier = 0
    var anion = 0
    var lock = 0
    var timer = 0
    var uv = 0
    /**
     * Becomes true on the first radio change and never resets; until then the observer's idle
     * branch forces time back to timeSelect.
     */
    private var isRadioBtnCheck = false
    /**
     * Minutes sent to the device. It comes from device data, is copied from timeSelect on start,
     * and is set to 0 on cancel.
     */
    var time = 60
    /**
     * Minutes chosen with the radio buttons, always a whole number of hours (60 to 720); the
     * default 60 matches rdOne.
     */
    var timeSelect = 60
    /**
     * timerCount and task are created together in countDown and cleared together in stop; both are
     * non-null only while a countdown runs.
     */
    private var timerCount: Timer? = null
    private var task: TimerTask? = null
    /**
     * totalSecond and currentSecond are filled by setProgress from the selected HH:mm label and
     * zeroed by the cancel button.
     */
    private var totalSecond = 0
    private var currentSecond = 0
    /**
     * Remaining seconds of the running countdown; the Timer thread decrements it and the UI thread
     * reads it.
     */
    var second = 0
    var mute = 0
    override fun getDarkMode(): Boolean
        = isNightMode;

    /**
     * The device type token, set in onCreate; it decides which hour options are hidden and is
     * passed into every AirPurifierMqttData.
     */
    private var thingType: String = ""
    private lateinit var viewModel: AirPurifierViewModel
    /**
     * mDevice must be read from the arguments first, because thingType and the MQTT setup below
     * depend on it; mDevice!! throws when the fragment was built without "device_data".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity?
        mDimmerService = AirPurifierService()
        val factory = AirPurifierViewModelFactory()
        viewModel = ViewModelProvider(this, factory).get(AirPurifierViewModel::class.java)
        // Runs for each state pushed by saveData or handleDisplaySave, with no dedicated fallback
        // when data or success is null.
        viewModel.dataResponse.observe(this) { data ->
            binding.model = data?.success
            // Copying every field here is what lets a later start or cancel rebuild the full
            // config from the current state.
            pwr = data?.success!!.airPurifierInfo.pwr
            mode = data?.success!!.airPurifierInfo.mode
            spd = data?.success!!.airPurifierInfo.spd
            humier = data?.success!!.airPurifierInfo.humier
            anion = data?.success!!.airPurifierInfo.anion
            lock = data?.success!!.airPurifierInfo.lock
            timer = data?.success!!.airPurifierInfo.timer
            uv = data?.success!!.airPurifierInfo.uv
            time = data?.success!!.airPurifierInfo.time
            mute = data?.success!!.airPurifierInfo.mute
            // Only timer == 1 restarts the countdown here. For example, time = 30 gives 1860
            // seconds, and because the first tick runs at once the label starts from 1859.
            if (timer == 1 && time > 0) {
                // Remaining minutes are counted down in seconds, one extra minute included
                val timedata = (time + 1) * 60
                LogUtils.d("timedata " + timedata)
                // countDown does nothing while timerCount is set, so without this stop a new
                // remaining time from the device would be ignored and the old countdown would keep
                // running.
                stop()
                countDown(timedata)
            } else {
                // Idle state: the hour picker and the start button are shown and the cancel button
                // is hidden.
                requireView().findViewById<ConstraintLayout>(R.id.constrainButtonCountDown)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_start_air)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_cancel_air)?.visibility = View.INVISIBLE
                if (!isRadioBtnCheck) {
                    time = timeSelect
                }
                // Shows the chosen duration, not the device's: timeSelect = 120 becomes 7200
                // seconds, of which the first five characters are displayed, the same form as the
                // labels from setProgress.
                requireView().findViewById<TextView>(R.id.txt_time_countdown).text = TimeConvertUtils.convertSecondToTimeString(timeSelect * 60).substring(0, 5)
                stop()
            }

            // When the device reports power off, the screen navigates back instead of offering a
            // timer.
            if(pwr == 0) {
                backFragment(1)
            }
            // Closes the progress dialog that the start and cancel buttons open; the dialog stays
            // until a state update arrives.
            dismissProcessDialog()
        }
        thingType = mDevice!!.deviceTypeToken
        // Runs before initParamForMQTT, so the availability check is made before any MQTT setup.
        checkOpenHabAvailable()

        initParamForMQTT()
    }

    /**
     * The layout is a data-binding layout; the observer later fills binding.model with the device
     * state.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_air_purifier_countdown,
            container,
            false
        )
        return binding.root
    }

    /**
     * @param view
     * Handle the saved device state and click events
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once per view creation; the click handlers below capture this value, so a change to
        // the preference applies only after the view is recreated.
        val serverOpenHabIP: String = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // Narrows the hour options by model: BA400 keeps one to four hours, PO600 keeps one, two,
        // four, six and eight, and any other type shows all twelve.
        if(thingType == ThingType.AirPurifier_BA400.type) {
            view.findViewById<RadioButton>(R.id.rdFive).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdSix).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdSeven).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdEight).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdNine).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdTen).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdEleven).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdTwelve).visibility = View.GONE

        } else if(thingType == ThingType.AirPurifier_PO600.type) {
            view.findViewById<RadioButton>(R.id.rdThree).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdFive).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdSeven).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdNine).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdTen).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdEleven).visibility = View.GONE
            view.findViewById<RadioButton>(R.id.rdTwelve).visibility = View.GONE
        }
        // The cached state is a JSON string per device token. When it holds "pwr", the screen is
        // drawn right away, before any MQTT message arrives.
        val mapState: ConcurrentHashMap<String, String>? = MapStateService.getInstance().mapState
        // A null token becomes an empty key, so the cache lookup simply misses.
        val deviceToken = if(mDevice?.deviceToken != null) mDevice!!.deviceToken else ""
        // The countdown is stopped as well, so the Timer does not keep posting to a view that is
        // being left.
        view.findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            backFragment(1)
            stop()
        }
        if (mapState != null && mapState.containsKey(deviceToken)) {
            val data = mapState[deviceToken];
            if(!data.isNullOrEmpty() && data.contains("pwr") == true) {
                handleDisplaySave(data)
            }
        }
        setTitle(binding.root, getString(R.string.title_timmer_off))
        // Start: the chosen minutes go into time, and timer becomes 1 when the device is on,
        // otherwise 2. With the server reachable, the whole config JSON goes to the "config"
        // channel. Otherwise "timer" is sent, and doSendCmd's fallback rebuilds the same config
        // JSON from the fields anyway.
        view.findViewById<AppCompatButton>(R.id.btn_start_air).setOnClickListener {
            time = timeSelect
            timer = if(pwr == 1) 1 else 2
            if (!TextUtils.isEmpty(serverOpenHabIP) && openHabAvailable()) {
                val command: String = generateCommand("config")
                doSendCmd("config", command)
            } else {
                doSendCmd("timer", timer.toString())
            }
            initProgressDialog()
            showProcessDialog()
        }
        // Cancel clears the countdown values and timer before sending, so the serialized config
        // carries timer 0 and time 0; the running countdown stops once the device's reply reaches
        // the observer.
        view.findViewById<AppCompatButton>(R.id.btn_cancel_air).setOnClickListener {
            time = 0
            totalSecond = 0;
            currentSecond = 0
            timer = 0
            if (!TextUtils.isEmpty(serverOpenHabIP) && openHabAvailable()) {
                val command: String = generateCommand("config")
                doSendCmd("config", command)
            } else {
                doSendCmd("timer", timer.toString())
            }
            initProgressDialog()
            showProcessDialog()
        }
        // Maps the checked button to minutes (hours × 60) and updates the label through
        // setProgress. The final else catches rdTwelve and any other id, including -1 after a
        // cleared check; its isChecked test keeps that case from changing timeSelect.
        view.findViewById<RadioGroup>(R.id.group_radio_countdown).setOnCheckedChangeListener { radioGroup, i ->
            val rb = view.findViewById<RadioButton>(i);
            Log.e("TTT", "radio " + rb);
            isRadioBtnCheck = true;
            if(rb == requireView().findViewById<RadioButton>(R.id.rdOne) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdOne).isChecked == true){
                    setProgress("01:00");
                    timeSelect = 60
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdTwo) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdTwo).isChecked == true){
                    setProgress("02:00");
                    timeSelect = 120
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdThree) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdThree).isChecked == true){
                    setProgress("03:00");
                    timeSelect = 180
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdFour) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdFour).isChecked == true){
                    setProgress("04:00");
                    timeSelect = 240
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdFive) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdFive).isChecked == true){
                    setProgress("05:00")
                    timeSelect = 300
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdSix) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdSix).isChecked == true){
                    timeSelect = 360
                    setProgress("06:00");
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdSeven) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdSeven).isChecked == true){
                    timeSelect = 420
                    setProgress("07:00");
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdEight) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdEight).isChecked == true){
                    timeSelect = 480
                    setProgress("08:00");
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdNine) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdNine).isChecked == true){
                    timeSelect = 540
                    setProgress("09:00");
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdTen) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdTen).isChecked == true){
                    timeSelect = 600
                    setProgress("10:00");
                }
            } else if(rb == requireView().findViewById<RadioButton>(R.id.rdEleven) ) {
                if(requireView().findViewById<RadioButton>(R.id.rdEleven).isChecked == true){
                    timeSelect = 660
                    setProgress("11:00");
                }
            } else {
                if(requireView().findViewById<RadioButton>(R.id.rdTwelve).isChecked == true){
                    timeSelect = 720
                    setProgress("12:00");
                }
            }

        }

        // Both arrows scroll the strip of hour buttons sideways by 58 dp, converted to pixels for
        // this device.
        requireView().findViewById<ImageView>(R.id.btnNext).setOnClickListener {
            view.findViewById<HorizontalScrollView>(R.id.scrollView).smoothScrollBy(AppUtils.convertDpToPx(requireContext(), 58f).toInt(), 0)
        }

        requireView().findViewById<ImageView>(R.id.btnPrevious).setOnClickListener {
            view.findViewById<HorizontalScrollView>(R.id.scrollView).smoothScrollBy(-AppUtils.convertDpToPx(requireContext(), 58f).toInt(), 0)
        }

        // Without a stored gateway password, the device's own state_topic from its gateway config
        // is used; otherwise the shared persistence topic is used.
        val gwPW = AppTokenManager.getInstance().getGatewayPw(context)
        var topic: String
        if (gwPW.isNullOrEmpty()) {
            val config = mDevice?.configurationGatewayHashMap
            topic = AppUtils.getValueFromKey(config, "state_topic")
        } else {
            topic = PersistenceService.getPersistenceTopic()
        }

        // Subscribing happens after the cached state was drawn above, so incoming messages are
        // merged over an already rendered screen.
        setTopic(topic)
    }

    /**
     * Stops the Timer so its task no longer runs against this fragment after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        stop()
    }

    /**
     * Does nothing if a countdown already runs, which is why callers call stop first. The task
     * starts at once and repeats every 1000 ms. Each run decrements second, then switches to the
     * UI thread to show it or, once it falls below zero, to stop. For example, 120 shows 119 down
     * to 0 and stops on the 121st run.
     */
    private fun countDown(time: Int) {
        LogUtils.d("TimeFromData "+ time)
        if (timerCount == null) {
            second = time
            task = object : TimerTask() {
                override fun run() {
                    second--
                    (context as Activity).runOnUiThread {
                        if (second >= 0)
                        {
                            val duration = TimeConvertUtils.convertSecondToTimeString(second).substring(0,5);
                            requireView().findViewById<TextView>(R.id.txt_time_countdown)?.let {
                                it.text = duration
                            }
                        }
                        if(second < 0) {
                            stop()
                        }
                    }
                }
            }
            timerCount = Timer()
            timerCount!!.schedule(task, 0, 1000)
        }
    }

    /**
     * Cancels and clears the task and timer only when both exist, so calling it again, or with no
     * countdown running, does nothing.
     */
    fun stop() {
        if (task != null && timerCount != null) {
            task!!.cancel()
            timerCount!!.cancel()
            task = null
            timerCount = null
        }
    }

    /**
     * Registers the topic with mMqttResponseService when that service exists, then connects or
     * subscribes.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * Start MQTT
     */
    private fun startMQTT(vararg topics: String) {
        if (!isDestroyed) {
            val serverOpenHabIP: String = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            if (!TextUtils.isEmpty(serverOpenHabIP) && isOpenHabAvailable) {
                if (!isMqttConnected) {
                    startConnectMQTT(serverOpenHabIP, false, *topics)
                } else subscribeTopic(*topics)
            } else {
                startMQTTSw(*topics)
            }
        }
    }

    /**
     * onDeviceOtherDisplayValue
     *
     * @param info
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(info)
        info?.let {
            saveData(it)
        }
    }


    /**
     * Runs the merge on Dispatchers.IO and applies the result on the view lifecycle's scope. A
     * message counts only if its thing_token matches this device and its valuesHash has an
     * "itemState" key. The cached JSON for the device supplies every field, and each message key
     * overrides the fields whose names it contains. A message with fewer than three entries that
     * mentions "config" yields no update. For example, {spd=3.0} changes only spd to 3.
     */
    private fun saveData(vararg info: MqttMsgInfo) {
        viewLifecycleOwner.lifecycleScope.launch {
            coroutineScope {
                val data = withContext(Dispatchers.IO) {
                    val infoCurrent: MqttMsgInfo? = info[0]
                    infoCurrent?.let {
                        if (it.thing_token == (mDevice?.deviceToken ?: "")) {
                            val typeMeasure = DeviceUtils.getTypeMeasureOrState(infoCurrent)
                            val isDisconnected = mDevice?.isDisconnected
                            val hashTemp = it.valuesHash

                            if (hashTemp != null && AppUtils.getValueFromKey(
                                    hashTemp,
                                    "itemState",
                                ) != null
                            ) {
                                val mapState: ConcurrentHashMap<String, String>? =
                                    MapStateService.getInstance().mapState
                                val deviceToken =
                                    if (mDevice?.deviceToken != null) mDevice!!.deviceToken else ""
                                if (mapState != null && mapState.containsKey(deviceToken)) {
                                    val data = mapState[deviceToken];

                                    if (!data.isNullOrEmpty() && data.contains("pwr") == true) {
                                        var save: AirPurifierSave = AirPurifierSave()
                                        // org.json's getInt, getDouble and getBoolean throw when a
                                        // key is missing, so the cached JSON must carry every
                                        // field read here.
                                        val dataParse = JSONObject(data)
                                        var pwr = dataParse.getInt("pwr")
                                        var pm25 = BigDecimal.valueOf(dataParse.getDouble("pm25")).toFloat()
                                        var temp = BigDecimal.valueOf(dataParse.getDouble("temp")).toFloat()
                                        var humi = BigDecimal.valueOf(dataParse.getDouble("humi")).toFloat()
                                        var smel = BigDecimal.valueOf(dataParse.getDouble("smel")).toFloat()
                                        var lux = dataParse.getInt("lux")
                                        var aqi = dataParse.getInt("aqi")
                                        var mode = dataParse.getInt("mode")
                                        var spd = dataParse.getInt("spd")
                                        var humier = dataParse.getInt("humier")
                                        var anion = dataParse.getInt("anion")
                                        var mute = dataParse.getInt("mute")
                                        var lock = dataParse.getInt("lock")
                                        var timer = dataParse.getInt("timer")
                                        var time = dataParse.getInt("time")
                                        var warn = dataParse.getInt("warn")
                                        var uv = dataParse.getInt("uv")
                                        val isActive: Boolean = dataParse.getBoolean("isDisconnect")
                                        LogUtils.d("dataChange123 " + hashTemp.size + " " + hashTemp + " ")
                                        if(hashTemp.size < 3 && hashTemp.toString().contains("config")) {
                                            return@withContext null;
                                        } else {
                                            // Matching is by substring, so a key like "state_spd"
                                            // also sets spd. The exclusions keep "humier" out of
                                            // humi and "timer" out of time. Values are parsed as
                                            // Float first, so "2.0" becomes 2.
                                            for ((entryKey, value) in hashTemp) {
                                                val key = entryKey ?: ""
                                                if (key.contains("pwr")) {
                                                    if (pwr != value.toFloat().toInt())
                                                        pwr = value.toFloat().toInt()
                                                }
                                                if (key.contains("pm25")) {
                                                    if (pm25 != value.toFloat())
                                                        pm25 = value.toFloat()
                                                }
                                                if (key.contains("temp")) {
                                                    if (temp != value.toFloat())
                                                        temp = value.toFloat()
                                                }
                                                if (key.contains("humi") && !key.contains("humier")) {
                                                    if (humi != value.toFloat())
                                                        humi = value.toFloat()
                                                }
                                                if (key.contains("smel")) {
                                                    if (smel != value.toFloat())
                                                        smel = value.toFloat()
                                                }
                                                if (key.contains("lux")) {
                                                    if (lux != value.toFloat().toInt())
                                                        lux = value.toFloat().toInt()
                                                }
                                                if (key.contains("aqi")) {
                                                    if (aqi != value.toFloat().toInt())
                                                        aqi = value.toFloat().toInt()
                                                }
                                                if (key.contains("mode")) {
                                                    if (mode != value.toFloat().toInt())
                                                        mode = value.toFloat().toInt()
                                                }
                                                if (key.contains("spd")) {
                                                    if (spd != value.toFloat().toInt())
                                                        spd = value.toFloat().toInt()
                                                }
                                                if (key.contains("humier")) {
                                                    if (humier != value.toFloat().toInt())
                                                        humier = value.toFloat().toInt()
                                                }
                                                if (key.contains("anion")) {
                                                    if (anion != value.toFloat().toInt())
                                                        anion = value.toFloat().toInt()
                                                }
                                                if (key.contains("mute")) {
                                                    if (mute != value.toFloat().toInt())
                                                        mute = value.toFloat().toInt()
                                                }
                                                if (key.contains("lock")) {
                                                    if (lock != value.toFloat().toInt())
                                                        lock = value.toFloat().toInt()
                                                }
                                                if (key.contains("timer")) {
                                                    if (timer != value.toFloat().toInt())
                                                        timer = value.toFloat().toInt()
                                                }
                                                if (key.contains("time") && !key.contains(
                                                        "timer"
                                                    )
                                                ) {
                                                    if (time != value.toFloat().toInt())
                                                        time = value.toFloat().toInt()
                                                }
                                                if (key.contains("warn")) {
                                                    if (warn != value.toFloat().toInt())
                                                        warn = value.toFloat().toInt()
                                                }
                                                if (key.contains("uv")) {
                                                    if (uv != value.toFloat().toInt())
                                                        uv = value.toFloat().toInt()
                                                }
                                            }
                                            // In this path the active flag comes from the merged
                                            // power value, not from the cache.
                                            val isActive: Boolean = pwr == 1
                                            save = AirPurifierSave(
                                                pwr,
                                                pm25,
                                                temp,
                                                humi,
                                                smel,
                                                lux,
                                                aqi,
                                                mode,
                                                spd,
                                                humier,
                                                anion,
                                                mute,
                                                lock,
                                                timer,
                                                time,
                                                warn,
                                                uv,
                                            )
                                            // When mDevice or its isDisconnected flag is null, the
                                            // result is null and the screen is not updated.
                                            return@withContext isDisconnected?.let { it1 ->
                                                AirPurifierMqttData(
                                                    thingType,
                                                    typeMeasure ?: "",
                                                    save,
                                                    isActive,
                                                    it1,
                                                )
                                            }
                                        }
                                    }
                                }

                            }
                        }

                    }
                    return@withContext null
                }
                // A null result, such as a message for another device or a short config echo,
                // leaves the screen as it is.
                if (data != null) {
                    LogUtils.d("dataChangeCountDown " + data)
                    viewModel.updateData(
                        data
                    )
                }
            }
        }
    }

    /**
     * Renders the cached JSON for this device. If timer is 1 or 2 and time > 0, it hides the
     * picker and start button, shows cancel, and starts a countdown of (time + 1) × 60 seconds;
     * otherwise it shows the idle controls. It then pushes the state to the view model with an
     * empty measure type, which triggers the observer. Any missing key throws JSONException.
     */
    private fun handleDisplaySave(data: String) {
        val dataParse = JSONObject(data)
        var pwr = dataParse.getInt("pwr")
        var pm25 = BigDecimal.valueOf(dataParse.getDouble("pm25")).toFloat()
        var temp = BigDecimal.valueOf(dataParse.getDouble("temp")).toFloat()
        var humi = BigDecimal.valueOf(dataParse.getDouble("humi")).toFloat()
        var smel = BigDecimal.valueOf(dataParse.getDouble("smel")).toFloat()
        var lux = dataParse.getInt("lux")
        var aqi = dataParse.getInt("aqi")
        var mode = dataParse.getInt("mode")
        var spd = dataParse.getInt("spd")
        var humier = dataParse.getInt("humier")
        var anion = dataParse.getInt("anion")
        var mute = dataParse.getInt("mute")
        var lock = dataParse.getInt("lock")
        var timer = dataParse.getInt("timer")
        var time = dataParse.getInt("time")
        var warn = dataParse.getInt("warn")
        var uv = dataParse.getInt("uv")

        if( (timer == 1 || timer == 2) && time > 0) {
            requireView().findViewById<ConstraintLayout>(R.id.constrainButtonCountDown).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_start_air).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_cancel_air).visibility = View.VISIBLE
            countDown((time + 1) * 60);
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.constrainButtonCountDown).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_start_air).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_cancel_air).visibility = View.INVISIBLE
        }

        val isActive: Boolean = dataParse.getBoolean("isActive")
        val isDisconnect: Boolean = dataParse.getBoolean("isDisconnect")
        val save: AirPurifierSave = AirPurifierSave(
            pwr,
            pm25,
            temp,
            humi,
            smel,
            lux,
            aqi,
            mode,
            spd,
            humier,
            anion,
            mute,
            lock,
            timer,
            time,
            warn,
            uv,
        )
        val dataAirPurifier: AirPurifierMqttData = AirPurifierMqttData(
            thingType,
            "",
            save,
            isActive,
            isDisconnect,
        )

        viewModel.updateData(
            dataAirPurifier
        )
    }

    /**
     * Sets the countdown label from an HH:mm selection and stores its length in seconds in
     * totalSecond and currentSecond.
     */
    private fun setProgress(t: String) {
        totalSecond = TimeConvertUtils.convertTimeStringToSecond(t, "HH:mm").toInt()
        currentSecond = totalSecond;
        requireView().findViewById<TextView>(R.id.txt_time_countdown)?.let {
            it.text =
                TimeConvertUtils.convertSecondToTimeString(totalSecond).substring(0, 5)
        }
    }

    /**
     * Checking rdOne fires the radio listener, which sets timeSelect to 60 and calls setProgress;
     * time is set to 60 here as well.
     */
    private fun restartRadioButton() {
        Log.e("CD", "restartRadioButton")
        requireView().findViewById<RadioButton>(R.id.rdOne)?.let {
            it.isChecked = true
        }
        setProgress("01:00")
        time = 60
    }

    /**
     * doSendCmd
     *
     * @param channelName
     * @param command
     */
    protected open fun doSendCmd(channelName: String, command: String) {
        mChannelLink =
            AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, channelName)?.getOrNull(0) ?: ""
        isSendingCmd = true

        val serverOpenHabIP: String = PreferencesUtiles.getSpString(
            context, "openhab_ip", ""
        )
        if (!TextUtils.isEmpty(serverOpenHabIP) && openHabAvailable()) {
            val call = ApiUtils.getThingService(serverOpenHabIp)
                .sendCmd(mChannelLink, command)
            ApiCallListener.callApi(
                activity, call,
                "SendCmd",
                object : ApiResponseListener<Void?> {
                    override fun success(strApiName: String, response: Void?) {
                        isSendingCmd = false
                    }

                    override fun error(strApiName: String, error: String) {
                        doCallCmdSwAsync(mChannelLink, command)
                        isSendingCmd = false
                    }

                    override fun failure(strApiName: String, message: String) {
                        doCallCmdSwAsync(mChannelLink, command)
                        isSendingCmd = false
                    }
                })
        } else {
            mChannelLink = AppUtils.getItemValueList(
                mDevice?.itemChannelLinkHashMap, "config"
            )?.getOrNull(0) ?: ""
            val commandSW = generateCommand(channelName)
            doCallCmdSwAsync(mChannelLink, commandSW)
        }
    }

    /**
     * Runs doSendCmdViaApi on Dispatchers.IO in a new coroutine and returns its Job. isSendingCmd
     * is cleared after the call whatever the listener reports, since onSendFailed does nothing.
     */
    protected open fun doCallCmdSwAsync(channelLink: String, command: String): Job {
        return launch {
            withContext(Dispatchers.IO) {
                mDimmerService?.doSendCmdViaApi(
                    activity, channelLink, command, mDevice, null,
                    object : ICommandListener {
                        override fun onSendSuccess() {
                            isSendingCmd = false
                        }

                        override fun onSendFailed() {
                        }
                    }, "")
                isSendingCmd = false
            }
        }
    }

    /**
     * The JSON depends only on the current fields, so "timer" and "config" produce the same
     * string. With a null device token the config stays null and Gson writes the text null; any
     * exception gives an empty string.
     */
    private fun generateCommand(channelName: String): String {
        return try {
            var airPurifierConfig: AirPurifierConfig? = null;
            if(mDevice?.deviceToken != null) {
                airPurifierConfig = AirPurifierConfig(pwr, mode, spd, humier, anion, lock, timer, time, mute, uv)
            }

            LogUtils.d("Gson: " + airPurifierConfig)
            Gson().toJson(airPurifierConfig)
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        /**
         * Stores the device under "device_data", the key onCreate reads back.
         */
        fun newInstance(device: DeviceEntity?): AirPurifierCountdownFragment {
            val fragment = AirPurifierCountdownFragment()
            val args = Bundle()
            args.putSerializable("device_data", device)
            fragment.arguments = args
            return fragment
        }
    }
}
