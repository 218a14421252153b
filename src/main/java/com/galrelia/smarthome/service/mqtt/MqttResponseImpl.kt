/*
 * Receives parsed MQTT payloads, sorts them by type and content, and passes them on to a listener.
 * It also keeps a de-duplicated list of subscribed topic strings. Sensor readings are mapped to
 * sensor-type constants through the shared mMapFilter table. Multi-device refresh payloads are
 * split into one MqttMsgInfo per device and sent back through displayValue on a background
 * coroutine, 100 ms apart. The constructor needs the fragment to create the device view model and
 * observe the home's device list, and dispose detaches the listener and cancels running work.
 */
package com.galrelia.smarthome.service.mqtt

import android.os.Handler
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRefreshInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRemoveInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttRefreshServer
import com.galrelia.smarthome.service.model.thing.sitewhere.SceneInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.automation.AutomationInfo
import com.galrelia.smarthome.service.model.thing.openhab.SensorInfo
import com.galrelia.smarthome.service.mqtt.service.MqttResponseService
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MqttResponseImpl : MqttResponseService, CoroutineScope {

    /**
     * A SupervisorJob keeps one failing refresh coroutine from cancelling its siblings or the
     * scope itself.
     */
    private val job = SupervisorJob()
    /**
     * Every launch in this class starts on the IO dispatcher, so listener callbacks made from
     * coroutines run off the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private val mGson by lazy { Gson() }
    private val mHandler by lazy { Handler() }

    /**
     * This is lazy, and its first access is in the constructor after fragment has been assigned,
     * so ViewModelProvider gets a non-null owner.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(fragment).get(DeviceViewModel::class.java)
    }

    /**
     * This holds the last non-empty device list from the observer; empty or null emissions keep
     * the previous value.
     */
    private var mListDevice: List<DeviceEntity>? = null

    companion object {
        private const val TAG = "MqttResponseImpl"
        const val DEVICE_MEASUREMENT = "DeviceMeasurement"
        const val REFRESH_TEMP = "temperature"
        const val REFRESH_HUMIDITY = "humidity"
        const val REFRESH_BRIGHTNRESS = "lightLevel"
        const val REFRESH_BATTERY = "battery"
        const val REFRESH_DUST = "dustLevel"

        const val CURTAIN_SWITCH1 = "switch1"
        const val CURTAIN_SWITCH2 = "switch2"
        const val CURTAIN_COMMAND = "command"

        /**
         * getMapNamEnv returns exactly these keys for recognised sensor data, so its result
         * indexes straight into this map; any other string looks up null.
         */
        val mMapFilter = hashMapOf(
            REFRESH_TEMP to ParamsConstant.Sensor.Temperature,
            REFRESH_HUMIDITY to ParamsConstant.Sensor.Humidity,
            REFRESH_BRIGHTNRESS to ParamsConstant.Sensor.Brightness,
            "TVOCLevel" to ParamsConstant.Sensor.TVOC,
            "CO2Level" to ParamsConstant.Sensor.CO2,
            REFRESH_DUST to ParamsConstant.Sensor.Dust
        )
    }

    /**
     * dispose sets this to null, after which every forwarding call becomes a no-op through the
     * safe calls.
     */
    var mLisenter: MqttValueListener? = null
    val fragment: BaseFragment

    constructor(listener: MqttValueListener?, fragment: BaseFragment) {
        this.mLisenter = listener
        this.fragment = fragment

        val mHomeToken = AppTokenManager.getInstance().getHomeToken(fragment.context)
        // The observer is bound to the fragment's lifecycle, so updates stop when the fragment is
        // destroyed.
        mDeviceViewModel.getDeviceHome(mHomeToken)?.observe(
            fragment, Observer { listDevice ->
                if (listDevice.isNullOrEmpty()) return@Observer
                mListDevice = listDevice
            }
        )
    }

    /**
     * addTopic skips duplicates, so each topic is stored once, in order of first insertion.
     */
    private val mListSubscribed = mutableListOf<String>()
    override fun setupListSubscribedTopic(topics: List<String>?) {
        if (topics.isNullOrEmpty()) return
        // If an exception is thrown partway through, the loop stops, topics added before it stay,
        // and the log shows both list sizes for comparison.
        runCatching {
            for (topic in topics) {
                addTopic(topic)
            }
        }.onFailure { msg ->
            LogUtils.e("${msg.message} ${mListSubscribed.size} ${topics.size}")
        }

    }

    override fun removeAllSubscribedTopic() {
        mListSubscribed.clear()
    }

    override fun setupSubscribedTopic(topic: String?) {
        if (topic.isNullOrEmpty()) {
            return
        }
        addTopic(topic)
    }

    /**
     * The linear contains check keeps the list unique at O(n) cost per insertion.
     */
    private fun addTopic(topic: String) {
        if (!mListSubscribed.contains(topic)) {
            mListSubscribed.add(topic)
        }
    }

    override fun isSubscribedTopic(topic: String?): Boolean {
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(fragment.context).orEmpty()
        if (gatewayPw.isEmpty()) {
            if (mListSubscribed.isEmpty()) {
                if (!topic.isNullOrEmpty() && topic.contains(gatewayPw)) {
                    mListSubscribed.add(topic)
                }
            }
        }
        // Stored topics are rewritten in place once a gateway password exists, so the list changes
        // as a side effect of this query; for example, "home//state" with password "abc" becomes
        // "home/abc/state".
        if (mListSubscribed.isNotEmpty()) {
            for (i in mListSubscribed.indices) {
                val str = mListSubscribed[i]
                if (str.isNotEmpty() && str.contains("//") && gatewayPw.isNotEmpty()) {
                    mListSubscribed[i] = str.replace("//", "/${gatewayPw}/")
                }
            }
        }
        // Membership is an exact, case-sensitive string match against the possibly rewritten
        // entries.
        return mListSubscribed.contains(topic)
    }

    /**
     * The live backing list is returned, not a copy, so later isSubscribedTopic calls can change
     * entries the caller already holds.
     */
    fun getListSubscribed(): List<String> = mListSubscribed

    /**
     * Only payloads of type DEVICE_MEASUREMENT are forwarded. The request name goes through
     * mMapFilter, so an unknown name reaches the listener as a null sensor type, while value and
     * unit pass through unchanged.
     */
    override fun displayValue(info: SensorInfo?) {
        if (info?.type == DEVICE_MEASUREMENT) {
            val name = info?.let { mInfo ->
                mInfo.request?.let {
                    it.name
                }
            }
            val value = info?.let { mInfo ->
                mInfo.request?.let {
                    it.value
                }
            }
            val unit = info?.let { mInfo ->
                mInfo.request?.let {
                    it.unit
                }
            }
            mLisenter?.onDisplayValue(
                mMapFilter[name],
                value,
                unit
            )
        }
    }

    /**
     * Only the three listed type strings are handled; any other type is dropped without a
     * callback.
     */
    override fun displayValue(info: MqttMsgInfo?) {
        val typeMeasuredOrState = DeviceUtils.getTypeMeasureOrState(info)
        if (typeMeasuredOrState == DEVICE_MEASUREMENT
            || typeMeasuredOrState == "RegisterDevice"
            || typeMeasuredOrState == "refresh"
        ) {
            // isEnvDevice is true when any key contains one of six sensor substrings; isSensorEnv
            // applies the stricter refresh rules in isSenSorEnvRefresh.
            val isEnvDevice = info?.valuesHash?.isNotEmpty() == true
                    && isHasEnvData(info?.valuesHash)
            val isSensorEnv = info?.valuesHash?.isNotEmpty() == true
                    && isSenSorEnvRefresh(info)
            if (!isEnvDevice && !isSensorEnv) {
                mLisenter?.onDeviceOtherDisplayValue(info)
            } else {
                //check Sensor Device
                if (isSensorEnv) {
                    mLisenter?.onDisplayValueRefreshSW(info)
                } else {
                    // Example: valuesHash {"temperature_1": "23"} gives key "temperature", which
                    // mMapFilter maps to ParamsConstant.Sensor.Temperature.
                    val key = info?.valuesHash?.let { getMapNamEnv(it) }
                    val sensorType = mMapFilter[key]
                    mLisenter?.onDisplayValueSW(sensorType, info)
                }
            }
        }
    }

    override fun displayRefreshValue(info: MqttMsgRefreshInfo?) {
        handleRefreshAllData(info)
    }

    override fun disPlayRefreshServer(info: List<MqttRefreshServer>?) {
        handleRefreshAllServer(info)
    }

    override fun onRemoveValueMqtt(info: MqttMsgRemoveInfo?) {
        // The listener is called on a background thread, so any UI work must be moved to the main
        // thread on the listener's side.
        launch {
            withContext(Dispatchers.IO) {
                mLisenter?.onRemoveValueMQTT(info)
            }
        }
    }

    /**
     * Each server entry becomes a message that carries only a token and values, and it then goes
     * through the same classification in displayValue. The 100 ms delay paces callbacks and is
     * also the point where cancellation from dispose takes effect.
     */
    private fun handleRefreshAllServer(info: List<MqttRefreshServer>?): Job {
        return launch {
            if (info.isNullOrEmpty()) {
                return@launch
            }
            coroutineScope {
                withContext(Dispatchers.IO) {
                    for (device in info) {
                        coroutineScope {
                            val msg = MqttMsgInfo()
                            msg.thing_token = device.deviceToken
                            msg.valuesHash = device.values
                            displayValue(msg)
                        }
                        delay(100)
                    }
                }
            }
        }

    }

    private fun handleRefreshAllData(info: MqttMsgRefreshInfo?): Job {
        return launch {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    val listDevice = info?.values?.status
                    if (listDevice.isNullOrEmpty()) {
                        // This leaves only the withContext block, but nothing follows it, so the
                        // launched job ends as well.
                        return@withContext
                    }
                    LogUtils.d("Start Refresh all state device")
                    for (device in listDevice) {
                        val deviceToken = device.deviceToken ?: ""
                        // Entries with an empty token, or whose token equals the gateway password,
                        // are skipped.
                        if (deviceToken.isNotEmpty()
                            && deviceToken != AppTokenManager.getInstance().getGatewayPw(fragment.context)
                        ) {
                            // The status defaults to "ONLINE" when the request has no value.
                            val state = device.request?.value ?: "ONLINE"
                            val listHashKey = device.request?.metadataHash
                            // status and subvalue are written into the request's own metadataHash
                            // object; if that map is null, the message goes out with a null
                            // valuesHash.
                            listHashKey?.set("status", state)
                            listHashKey?.set("subvalue", device.request?.subvalue)
                            val msg = MqttMsgInfo()
                            msg.thing_token = deviceToken
                            msg.valuesHash = listHashKey
                            displayValue(msg)
                            // The delay is applied only after a device is actually forwarded, so
                            // skipped entries cost no time.
                            delay(100)
                        }
                    }
                }
            }
        }
    }

    private fun handleSync(info: MqttMsgInfo?): Job {
        return launch {
            if (info == null) {
                return@launch
            }
        }
    }


    override fun displayAutomationValue(info: AutomationInfo?) {
        mLisenter?.onAutomationDisplayValue(info)
    }

    override fun displaySceneValue(info: SceneInfo?) {
        mLisenter?.onSceneDisplayValue(info)
    }

    /**
     * Matching is a case-sensitive substring test, so TVOC and CO2 keys must contain the lowercase
     * "tvoclevel" or "co2level". The first matching key in the map's iteration order decides the
     * result.
     */
    private fun isHasEnvData(map: Map<String, String>?): Boolean {
        if (map == null || map.isEmpty()) {
            return false
        }
        for ((key, _) in map) {
            //check Temperature
            if (key.contains("temperature")) {
                return true
            } else if (key.contains("humidity")) {
                return true
            } else if (key.contains("lightLevel")) {
                return true
            } else if (key.contains("tvoclevel")) {
                return true
            } else if (key.contains("co2level")) {
                return true
            } else if (key.contains("dustLevel")) {
                return true
            }
        }
        return false
    }

    /**
     * The checks run in the same order as in isHasEnvData, so when that returns true this returns
     * a key of mMapFilter. A null or empty map returns "false" and no match returns "", and
     * neither of those is a key in the map.
     */
    private fun getMapNamEnv(map: Map<String, String>?): String {
        if (map == null || map.isEmpty()) {
            return "false"
        }
        for ((key, _) in map) {
            //check Temperature
            if (key.contains("temperature")) {
                return "temperature"
            } else if (key.contains("humidity")) {
                return "humidity"
            } else if (key.contains("lightLevel")) {
                return "lightLevel"
            } else if (key.contains("tvoclevel")) {
                return "TVOCLevel"
            } else if (key.contains("co2level")) {
                return "CO2Level"
            } else if (key.contains("dustLevel")) {
                return "dustLevel"
            }
        }
        return ""
    }

    /**
     * With eventType "refresh", the result is true if any key contains one of four sensor
     * substrings (TVOC and CO2 are not checked). For other event types, the same test runs only
     * when no gateway password is stored; otherwise the result is false.
     */
    private fun isSenSorEnvRefresh(info: MqttMsgInfo?): Boolean {
        if (info != null && info.valuesHash?.isNotEmpty() == true) {
            val eventValue = info.valuesHash?.let {
                AppUtils.getValueFromKey(it, "eventType")
            } ?: ""
            val listKey = mutableListOf<String>()
            if (eventValue == "refresh") {
                info.valuesHash?.let { keyHash ->
                    for ((key, _) in keyHash) {
                        // A null key is stored as "", which matches none of the substrings.
                        listKey.add(key ?: "")
                    }
                }
                for (str in listKey) {
                    if (str.contains("temperature")
                        || str.contains("humidity")
                        || str.contains("lightLevel")
                        || str.contains("dustLevel")
                    ) {
                        return true
                    }
                }
            } else {
                val gatewayToken = AppTokenManager.getInstance().getGatewayPw(fragment.context)
                if (gatewayToken.isNullOrEmpty()) {
                    info.valuesHash?.let { keyHash ->
                        for ((key, _) in keyHash) {
                            listKey.add(key ?: "")
                        }
                    }
                    for (str in listKey) {
                        if (str.contains("temperature")
                            || str.contains("humidity")
                            || str.contains("lightLevel")
                            || str.contains("dustLevel")
                        ) {
                            return true
                        }
                    }
                } else {
                    return false
                }
            }
        }
        return false
    }

    override fun dispose() {
        // Clearing the listener first means coroutines that are still running forward nothing.
        // cancelChildren leaves the parent job active, so the scope can still launch new work
        // afterwards.
        mLisenter = null
        coroutineContext.cancelChildren()
    }

}
