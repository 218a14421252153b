/*
 * Shows one environment sensor: its connection status, battery icon and four readings
 * (temperature, humidity, dust, brightness), with tiles that open chart screens and a button that
 * opens EnvConfigFragment. The device comes in through the arguments bundle built by newInstance.
 * onViewCreated resolves its disconnect flag, fills the readings from the cached state in
 * MapStateService.mapState, and then subscribes to a state topic. Later updates arrive either one
 * reading at a time through onDisplayValue, or as a whole state through onDisplayValueRefreshSW,
 * which also updates the battery icon and the shared disconnect map. The base-class checks in
 * onCreate run before onViewCreated picks a broker in startMQTT.
 */
package com.galrelia.smarthome.ui.device.sensor.env

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.SensorEnvSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.service.vm.ota.OtaViewModel
import com.galrelia.smarthome.ui.chart.BrightnessChartFragment
import com.galrelia.smarthome.ui.chart.DustChartFragment
import com.galrelia.smarthome.ui.chart.HumidityChartFragment
import com.galrelia.smarthome.ui.chart.TemperatureChartFragment
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.helper.isShowTextInitializing
import com.galrelia.smarthome.ui.device.sensor.env.dim.EnvConfigFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementing View.OnClickListener lets the four reading tiles share the single onClick handler
 * registered in onViewCreated.
 */
class EnvironmentSensorFragment : DeviceBaseFragment(), View.OnClickListener {

    /**
     * Returned to the base class through getDevice; it stays null until onViewCreated gets a valid
     * DeviceEntity argument.
     */
    private var mDevice: DeviceEntity? = null
    override fun getDevice(): DeviceEntity? = mDevice
    /**
     * Holds the same object as mDevice; onDisplayValueRefreshSW changes its isDisconnected flag in
     * place, so getDevice sees the change too.
     */
    private var mSensorDevice : DeviceEntity? = null
    /**
     * Replaced by every cached state that handleDisplaySave parses; it is nullable because the
     * result of fromJson is stored directly.
     */
    private var mSensorValue : SensorEnvSave? = SensorEnvSave()

    override fun isScreenConfigEnv(): Boolean {
        return true
    }

    companion object {
        /**
         * The device is put in the bundle as a Serializable so it survives fragment recreation;
         * onViewCreated reads it back under DEVICE_DATA.
         */
        fun newInstance(deviceEntity: DeviceEntity): EnvironmentSensorFragment {
            val fragment = EnvironmentSensorFragment()
            val bundle = Bundle()
            bundle.putSerializable(DEVICE_DATA, deviceEntity)
            fragment.arguments = bundle
            return fragment
        }

        private const val DEVICE_DATA = "device_data"
    }

    /**
     * Looked up in updateBattery; a status with no entry gives null, and the icon is then left as
     * it was.
     */
    private val mMapBattery: HashMap<DeviceUtils.BatteryStatus, Int> = hashMapOf(
        DeviceUtils.BatteryStatus.Full to R.drawable.ic_pin_full,
        DeviceUtils.BatteryStatus.High to R.drawable.ic_pin_high,
        DeviceUtils.BatteryStatus.Normal to R.drawable.ic_pin_normal,
        DeviceUtils.BatteryStatus.Low to R.drawable.ic_pin_low,
        DeviceUtils.BatteryStatus.VeryLow to R.drawable.ic_pin_very_low,
        DeviceUtils.BatteryStatus.Error to R.drawable.ic_pin_error
    )

    /**
     * -1f means no reading; onDisplayValueRefreshSW also falls back to it when the power field is
     * null.
     */
    private var mBattery = -1f
    private var mOtaViewModel: OtaViewModel? = null

    /**
     * Runs the base-class availability check and MQTT parameter setup before any view exists, so
     * both are ready when onViewCreated calls setTopic.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_enviroment_sensor, container, false)
        setMarginStatusBar(view, R.id.height_status_bar)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty or missing gateway password selects the SiteWhere path, which decides both
        // where the disconnect flag comes from and which topic is used.
        val isGatewayBySiteWhere =
            AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()

        mOtaViewModel = ViewModelProvider(this)[OtaViewModel::class.java]

        // The safe cast yields null for a missing or wrong-typed argument, and in that case the
        // whole setup below, listeners included, is skipped.
        val data = arguments?.getSerializable(DEVICE_DATA) as? DeviceEntity
        if (data != null) {
            mSensorDevice = data
            Log.d(
                getName(),
                "isDisconnect of init ${mSensorDevice?.isDisconnected}"
            )
            // On the SiteWhere path, the last disconnect flag stored by onDisplayValueRefreshSW
            // replaces the one in the serialized copy, so reopening the screen shows the latest
            // known state.
            if (isGatewayBySiteWhere) {
                MapStateService.getInstance()?.mapStateNoGw?.let { map ->
                    map[mSensorDevice?.deviceToken]?.let { isDisconnect ->
                        mSensorDevice?.isDisconnected = isDisconnect
                        Log.d(
                            getName(),
                            "isDisconnect of mapStateService ${mSensorDevice?.isDisconnected}"
                        )
                    }
                }
            }
            // mDevice is set only after the override above, so getDevice and the checks below read
            // the resolved flag.
            mDevice = mSensorDevice

            requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener {
                backFragment(1)
            }

            requireView().findViewById<AppCompatButton?>(R.id.btn_config)?.setSafeOnClickListener {
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    EnvConfigFragment.newInstance(data),
                    R.id.content, true
                )
            }

            // All four tiles route to onClick, which chooses a chart by view id.
            for (tile in intArrayOf(R.id.layout_temperature, R.id.layout_humidity, R.id.layout_dust, R.id.layout_brightness))
                requireView().findViewById<View>(tile).setOnClickListener(this)
            setTitle(view, mSensorDevice?.deviceName.toString())
            requireView().findViewById<TextView>(R.id.device_status_value).text =
                mSensorDevice?.status ?: ""
            requireView().findViewById<SimpleDraweeView>(R.id.device_img)
                .setImageURI(mSensorDevice?.deviceType?.imageUrl)
            updateUIStatusDevice(mSensorDevice)
            setupActionDevice()

            // The cached state is keyed by device token; a null token is looked up as the empty
            // key.
            val map = MapStateService.getInstance().mapState
            val latestState = map?.get(mSensorDevice?.deviceToken ?: "")
            if (!latestState.isNullOrEmpty()) {
                // Because of != false, a null flag counts as disconnected, so a device whose
                // isDisconnected is null shows "--" rather than the cached values.
                if (device?.isDisconnected != false) displayNoValues() else handleDisplaySave(
                    latestState
                )
            }
            // This second check covers a disconnected device that has no cached state, so its
            // readings still show "--".
            if (device?.isDisconnected != false) {
                displayNoValues()
            }

            // The SiteWhere path reads the topic from the device's gateway configuration under
            // "state_topic"; otherwise the persistence service's topic is used.
            var mTopicSub = ""
            if (isGatewayBySiteWhere) {
                mTopicSub = AppUtils.getValueFromKey(
                    mSensorDevice?.configurationGatewayHashMap,
                    "state_topic"
                )
            } else {
                mTopicSub = PersistenceService.getPersistenceTopic()
            }
            setTopic(mTopicSub)

            view.findViewById<TextView>(R.id.device_name_gateway).text =
                mSensorDevice?.deviceName ?: ""
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view is set up, so device is already resolved; the request itself is sent
        // only on the SiteWhere path.
        callRefreshVersion()
    }

    override fun onDisplayValueSW(type: ParamsConstant.Sensor?, info: MqttMsgInfo?) {}

    /**
     * Returns early when the fragment is not attached. Otherwise the label follows a fixed
     * priority: updating, then disconnected (initializing or disconnected, in red), then
     * connected. For example, a device that is both updating and disconnected shows the updating
     * text in black.
     */
    private fun updateUIStatusDevice(device: DeviceEntity?) {
        if (!isAdded || isDetached || isDestroyed) {
            return
        }

        // A null device or a null flag counts as disconnected.
        val isDisconnected = device?.isDisconnected != false
        // Posted to the UI thread because this is also called from the MQTT refresh callback.
        activity?.runOnUiThread {
            requireView().findViewById<TextView?>(R.id.device_status_value)?.let {
                it.text = when {
                    device?.isFirmUpdating == true -> {
                        requireView().findViewById<TextView?>(R.id.device_status_value)
                            ?.setTextColor(resources.getColor(R.color.black))
                        getString(R.string.status_updating)
                    }
                    isDisconnected -> {
                        requireView().findViewById<TextView?>(R.id.device_status_value)
                            ?.setTextColor(resources.getColor(R.color.red))
                        when {
                            device?.statusRealFromMQTT.isShowTextInitializing() -> {
                                getString(R.string.initializing)
                            }

                            else -> {
                                getString(R.string.disconnected)
                            }
                        }
                    }

                    else -> {
                        requireView().findViewById<TextView?>(R.id.device_status_value)
                            ?.setTextColor(resources.getColor(R.color.black))
                        getString(R.string.connected)
                    }
                }
            }
        }
    }

    /**
     * Parses the cached JSON into SensorEnvSave and formats each field, with a null or empty field
     * passed as "". Only JsonSyntaxException is caught. Humidity gets a literal "%" here, whereas
     * the live paths append R.string.percent.
     */
    private fun handleDisplaySave(data: String) {
        try {
            mSensorValue = mGson.fromJson(data, SensorEnvSave::class.java)
            // The parsed value is stored before this check, so mSensorValue is updated even when
            // no device is set.
            if (mSensorDevice == null) return
            val temp = if (mSensorValue?.temp.isNullOrEmpty()) "" else mSensorValue?.temp
            val hud = if (mSensorValue?.hud.isNullOrEmpty()) "" else mSensorValue?.hud
            val dust = if (mSensorValue?.dust.isNullOrEmpty()) "" else mSensorValue?.dust
            val brightness =
                if (mSensorValue?.brightness.isNullOrEmpty()) "" else mSensorValue?.brightness
            requireView().findViewById<TextView?>(R.id.temperature_value)?.text =
                getString(R.string.temperature_sensor, temp)
            requireView().findViewById<TextView?>(R.id.humidity_value)?.text =
                getString(R.string.humidity_sensor, hud) + "%"
            requireView().findViewById<TextView?>(R.id.dust_value)?.text =
                getString(R.string.dust_level_sensor, dust)
            requireView().findViewById<TextView?>(R.id.brightness_value)?.text =
                getString(R.string.brightness_sensor, brightness)
        } catch (e: JsonSyntaxException) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Writes "--" into all four readings; it uses requireView, so it must only run while the view
     * exists.
     */
    private fun displayNoValues() {
        requireView().findViewById<TextView?>(R.id.temperature_value)?.text =
            getString(R.string.temperature_sensor, "--")
        requireView().findViewById<TextView?>(R.id.humidity_value)?.text =
            getString(R.string.humidity_sensor, "--") + "%"
        requireView().findViewById<TextView?>(R.id.dust_value)?.text =
            getString(R.string.dust_level_sensor, "--")
        requireView().findViewById<TextView?>(R.id.brightness_value)?.text =
            getString(R.string.brightness_sensor, "--")
    }

    /**
     * Registers the topic with the response service first, then connects or subscribes through
     * startMQTT.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    override fun getDarkMode(): Boolean
        = isNightMode

    /**
     * Uses the openHAB broker only when an "openhab_ip" value is stored and openHAB is available:
     * it connects first if not yet connected, or just subscribes otherwise. In every other case it
     * goes through the SiteWhere path, startMQTTSw.
     */
    private fun startMQTT(vararg topics: String) {
        if (isDestroyed) return

        val serverName = PreferencesUtiles.getSpString(
            context, "openhab_ip", ""
        )
        if (!TextUtils.isEmpty(serverName) && isOpenHabAvailable) {
            if (!isMqttConnected) {
                startConnectMQTT(serverName, false, *topics)
            } else {
                subscribeTopic(*topics)
            }
        } else {
            startMQTTSw(*topics)
        }
    }

    /**
     * Switches to the main dispatcher before touching views. The type goes through its name and
     * back with valueOf. Dust and brightness drop a trailing ".0", so "23.0" becomes "23" and
     * "23.5" stays as it is; temperature keeps its value unchanged.
     */
    override fun onDisplayValue(type: ParamsConstant.Sensor?, value: String?, unit: String?) {
        launch(Dispatchers.Main) {
            type?.toString()?.let { typeName ->
                when (ParamsConstant.Sensor.valueOf(typeName)) {
                    ParamsConstant.Sensor.Temperature -> {
                        val temperature = view?.findViewById<TextView?>(R.id.temperature_value)
                        temperature?.text = context?.getString(R.string.temperature_sensor, value)
                    }
                    ParamsConstant.Sensor.Humidity -> {
                        val humidity = view?.findViewById<TextView?>(R.id.humidity_value)
                        humidity?.text = context?.getString(
                            R.string.humidity_sensor,
                            value
                        ) + context?.getString(R.string.percent)

                    }
                    ParamsConstant.Sensor.Dust -> {
                        val dust = view?.findViewById<TextView?>(R.id.dust_value)
                        dust?.text = context?.getString(
                            R.string.dust_level_sensor, value?.removeSuffix(".0")
                        )
                    }
                    ParamsConstant.Sensor.Brightness -> {
                        val brightness = view?.findViewById<TextView?>(R.id.brightness_value)
                        brightness?.text = context?.getString(
                            R.string.brightness_sensor, value?.removeSuffix(".0")
                        )
                    }
                    else -> {
                        LogUtils.d("Nothing")
                    }
                }
            }
        }
    }

    /**
     * Applies a whole environment state: battery, disconnect flag, status label, then either "--"
     * or the four readings. It returns early when info is null or the refresh service yields no
     * state.
     */
    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        if (info == null) return
        val envState = mRefreshService?.getEnvState(info) ?: return
        try {
            // For example, power "80" sets the icon for 80f, and a null power sends -1f. A
            // non-numeric power throws before the assignment, so mBattery keeps its previous value
            // and the icon is not updated.
            mBattery = envState.power?.toFloat() ?: -1f
            updateBattery(mBattery)
        } catch (ignore: NumberFormatException) {
        }
        // A missing disconnect flag is treated as disconnected.
        val isDisconnect = envState.isDisconnect ?: true
        mSensorDevice?.isDisconnected = isDisconnect
        updateUIStatusDevice(mSensorDevice)
        val isGatewayBySiteWhere =
            AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()
        // On the SiteWhere path the flag is stored by token, so the next onViewCreated reads it
        // from mapStateNoGw.
        if (isGatewayBySiteWhere) {
            mSensorDevice?.deviceToken?.let {
                MapStateService.getInstance()?.mapStateNoGw?.put(
                    it,
                    isDisconnect
                )
            }
        }
        if (isDisconnect) {
            displayNoValues()
        } else {
            // The views are written on the UI thread because this callback is not guaranteed to
            // arrive on it.
            activity?.runOnUiThread {
                val temperature = view?.findViewById<TextView?>(R.id.temperature_value)
                temperature?.text =
                    context?.getString(R.string.temperature_sensor, envState.temp)

                val humidity = view?.findViewById<TextView?>(R.id.humidity_value)
                humidity?.text =
                    context?.getString(R.string.humidity_sensor, envState.hud) + context?.getString(
                        R.string.percent
                    )

                val dust = view?.findViewById<TextView?>(R.id.dust_value)
                dust?.text = context?.getString(R.string.dust_level_sensor, envState.dust)

                val brightness = view?.findViewById<TextView?>(R.id.brightness_value)
                brightness?.text =
                    context?.getString(R.string.brightness_sensor, envState.brightness)
            }
        }
    }

    /**
     * Each tile opens its chart with a fixed series key and the device token, which becomes ""
     * when null. Any other id leaves fragment null, so nothing opens.
     */
    override fun onClick(v: View?) {
        val token: String = mSensorDevice?.token ?: ""
        var fragment: Fragment? = null
        when (v!!.id) {
            R.id.layout_temperature -> fragment =
                TemperatureChartFragment.newInstance("temperature", token)
            R.id.layout_humidity -> fragment =
                HumidityChartFragment.newInstance("humidity", token)
            R.id.layout_dust -> fragment = DustChartFragment.newInstance("dustLevel", token)
            R.id.layout_brightness -> fragment =
                BrightnessChartFragment.newInstance("lightLevel", token)
        }
        fragment?.let {
            FragmentUtils.addFragment(requireFragmentManager(), it, R.id.content, true)
        }
    }

    /**
     * launchWhenCreated holds the work until the lifecycle is at least CREATED. The status lookup
     * runs on Default, and the icon is set on Main only when a drawable was found.
     */
    private fun updateBattery(battery: Float): Job {
        return lifecycleScope.launchWhenCreated {
            val res = withContext(Dispatchers.Default) {
                mMapBattery[DeviceUtils.getStateBattery(battery)]
            }

            withContext(Dispatchers.Main) {
                res?.let {
                    val iconPin = requireView().findViewById<ImageView?>(R.id.battery_value)
                    iconPin?.setImageResource(it)
                }

            }
        }
    }

    /**
     * Requests a device version refresh only on the SiteWhere path, passing an empty DeviceEntity
     * when no device is set.
     */
    private fun callRefreshVersion() {
        val isGatewayBySiteWhere =
            AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()
        if (isGatewayBySiteWhere) {
            mOtaViewModel?.doRequestCallRefreshVersionDevice(this.device ?: DeviceEntity())
        }
    }
}
