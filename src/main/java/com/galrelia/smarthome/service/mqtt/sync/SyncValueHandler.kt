/*
 * Routes MQTT payload strings to nine per-device-type value services that save device state. The
 * constructor builds the services from a weakly held activity. It also keeps mListDeviceSync
 * current from DeviceViewModel observers and asks for the server device list. handleSyncData picks
 * a path by substring checks on the payload: refresh-all results, measurement or state messages
 * (with or without a stored gateway id), JSON arrays of server refresh records, or sensor
 * measurement objects. Most paths turn the data into MqttMsgInfo and pass it to handleDataNormal,
 * which sends environmental readings to the sensor-env service and everything else to handleSync,
 * where the first service that claims the thing token saves it.
 */
package com.galrelia.smarthome.service.mqtt.sync

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.common.stt.DeviceDataSyncMqtt
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.openhab.SensorInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRefreshInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttRefreshServer
import com.galrelia.smarthome.service.mqtt.MqttResponseImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.AirPurifierSysncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.Curtain2bSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.DimmerSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.GeneralSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.GoogleHomeSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.LampSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.SensorEnvSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.SensorSyncValueImpl
import com.galrelia.smarthome.service.mqtt.sync.impl.SmartPlugSyncValueImpl
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONTokener

/**
 * Every service, the view model and every coroutine launch are reached through mActivity.get(). If
 * the activity has been collected, those steps quietly do nothing.
 */
class SyncValueHandler(val mActivity: WeakReference<FragmentActivity>) :
    IMqttSyncService {
    private val mGson: Gson by lazy {
        Gson()
    }
    /**
     * Re-read from AppTokenManager before each non-refresh message. An empty value selects the
     * MqttNoGwInfo parsing path, and a device token equal to it is dropped as the gateway's own
     * message.
     */
    private var mGatewayId: String? = ""

    /**
     * These fields are nulled by dispose. Every use goes through a safe call, so after dispose
     * messages still parse but nothing is saved.
     */
    internal var mCurtain2bValueService: ISyncValueService? = null
    internal var mLampValueService: ISyncValueService? = null
    internal var mDimmerValueService: ISyncValueService? = null
    internal var mGoogleHomeValueService: ISyncValueService? = null
    internal var mSmartPlugValueService: ISyncValueService? = null
    internal var mGeneralValueService: ISyncValueService? = null
    internal var mSensorEnvValueService: ISyncValueService? = null
    internal var mSensorValueService: ISyncValueService? = null
    internal var mAirPurifierValueService: ISyncValueService? = null
    /**
     * Turned on by the first RefreshAllResult payload, after which later refresh-all payloads are
     * ignored. Only setRefreshState can turn it off again.
     */
    private var isRefreshAll = false;

    /**
     * Lazy caches whatever the first access returns, so if the activity is gone at that moment
     * this stays null for the life of the handler.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy {
        mActivity.get()?.run {
            ViewModelProvider(this).get(DeviceViewModel::class.java)
        }
    }
    /**
     * Volatile because the LiveData observers write it on the main thread while handleSync reads
     * it on Dispatchers.IO.
     */
    @Volatile
    internal var mListDeviceSync: List<DeviceEntity>? = null

    /**
     * All services are built against the same activity instance. If the reference is already
     * cleared, every service stays null and handleSync has nothing to dispatch to.
     */
    init {
        mCurtain2bValueService = mActivity.get()?.run {
            Curtain2bSyncValueImpl(this)
        }
        mLampValueService = mActivity.get()?.run {
            LampSyncValueImpl(this)
        }
        mDimmerValueService = mActivity.get()?.run {
            DimmerSyncValueImpl(this)
        }
        mGoogleHomeValueService = mActivity.get()?.run {
            GoogleHomeSyncValueImpl(this)
        }
        mSmartPlugValueService = mActivity.get()?.run {
            SmartPlugSyncValueImpl(this)
        }
        mGeneralValueService = mActivity.get()?.run {
            GeneralSyncValueImpl(this)
        }
        mSensorEnvValueService = mActivity.get()?.run {
            SensorEnvSyncValueImpl(this)
        }
        mSensorValueService = mActivity.get()?.run {
            SensorSyncValueImpl(this)
        }
        mAirPurifierValueService = mActivity.get()?.run {
            AirPurifierSysncValueImpl(this)
        }

        // Both tokens are read once here and reused for the home query and the server fetch below.
        val homeToken = AppTokenManager.getInstance().getHomeToken(mActivity.get())
        val accessToken = AppTokenManager.getInstance().getAccessToken(mActivity.get())

        mActivity.get()?.run {
            // Only non-empty home lists are adopted, so an empty result never wipes a device list
            // that is already known.
            mDeviceViewModel?.let { deviceViewModel ->
                deviceViewModel.getDeviceHome(
                    homeToken
                )
                    ?.observe(this, { listDevice ->
                        if (listDevice != null && listDevice.isNotEmpty()) {
                            mListDeviceSync = listDevice
                        }
                    })
            }
        }

        // The event's own payload is ignored. The list comes from mListDevice.value, and a null
        // value leaves mListDeviceSync unchanged.
        mDeviceViewModel?.let { deviceViewModel ->
            mActivity.get()?.run {
                deviceViewModel.mListDeviceEvent.observe(this, {
                    deviceViewModel.mListDevice.value?.let { listDevice ->
                        mListDeviceSync = listDevice
                    }
                })
            }
        }

        // Issued after both observers are attached.
        mDeviceViewModel?.getListDeviceServer(accessToken, homeToken)
    }

    /**
     * Null or empty payloads are dropped before any parsing.
     */
    override fun handleSyncData(data: String?) {
        if (data.isNullOrEmpty()) {
            return
        }
        handleDataMqtt(data)
    }

    /**
     * Passing false re-arms refresh-all handling after a refresh-all payload has set the flag.
     */
    override fun setRefreshState(isRefresh: Boolean) {
        isRefreshAll = isRefresh
    }

    /**
     * The order of the checks matters. A payload containing "RefreshAllResult" takes the refresh
     * path even if it also contains "at_ts". Only Gson and org.json syntax errors are caught; they
     * abort the whole message and are only logged.
     */
    private fun handleDataMqtt(payload: String, topic: String = "") {
        try {
            if (payload.contains("RefreshAllResult")) {
                // Guards against handling a refresh-all payload a second time while one has
                // already been taken.
                if (isRefreshAll) return
                isRefreshAll = true
                LogUtils.s("MQTT Log Refresh: $payload")

                val readResult =
                    mGson.fromJson(payload, MqttMsgRefreshInfo::class.java)
                readResult?.let {
                    handleDataRefreshAll(it)
                }
                return
            }
            mGatewayId = AppTokenManager.getInstance().getGatewayPw(mActivity.get())
            LogUtils.s("MQTT Log: $payload")
            if (payload.contains("at_ts") || payload.contains("entity_type")) {
                // With no gateway id, the message uses the MqttNoGwInfo shape. The token is
                // deviceThingUid when that is non-empty, otherwise thing_token, and each value is
                // turned into a string; for example, {"switch1": true} becomes "switch1" ->
                // "true".
                if (mGatewayId.isNullOrEmpty()) {
                    val readResult =
                        mGson.fromJson(payload, MqttNoGwInfo::class.java)
                    readResult?.let { mqttNoGw ->
                        mqttNoGw.valuesHash?.let { listMap ->
                            if (listMap.isNullOrEmpty()) {
                                // This return, like the others inside these inline lambdas, exits
                                // handleDataMqtt itself. An empty value map means nothing is
                                // stored or dispatched.
                                return
                            }

                            val readResultObj = MqttMsgInfo()
                            readResultObj.thing_token =
                                (if (mqttNoGw.deviceThingUid.isNullOrEmpty()) mqttNoGw.thing_token else mqttNoGw.deviceThingUid) ?: ""
                            readResultObj.type = mqttNoGw.type
                            readResultObj.valuesHash = HashMap<String, String>()
                            listMap.map {
                                readResultObj.valuesHash[it.key] = it.value.toString()
                            }
                            // The check runs after conversion, so an empty token or the gateway's
                            // own token is dropped before insertData.
                            if (readResultObj.thing_token.isNullOrEmpty() || readResultObj.thing_token == mGatewayId) {
                                return
                            }
                            // The message is recorded in DeviceDataSyncMqtt before it is
                            // dispatched, on both the gateway and no-gateway paths.
                            DeviceDataSyncMqtt.getInstance().insertData(readResultObj)
                            handleDataNormal(readResultObj)
                            return
                        }
                    }
                    return
                } else {
                    val readResult =
                        mGson.fromJson(payload, MqttMsgInfo::class.java)
                    readResult?.let {
                        if (it.thing_token.isNullOrEmpty() || it.thing_token == mGatewayId) {
                            return
                        }

                        it.valuesHash?.let { listMap ->
                            for ((key, value) in listMap) {
                                // For a key ending in "_ircommand" (any case), the value is parsed
                                // as a JSON map. If it holds deviceThingUid, the whole message is
                                // stored in preferences under "MQTTDevice_" plus that uid. A
                                // malformed value throws JsonSyntaxException, which skips
                                // insertData and dispatch for the entire message.
                                if (key.endsWith("_ircommand", true)) {
                                    if (!value.isNullOrBlank()) {
                                        val temp =
                                            mGson.fromJson(value, HashMap::class.java)

                                        if (temp.containsKey("deviceThingUid")) {
                                            PreferencesUtiles.setSpString(
                                                mActivity.get(),
                                                "MQTTDevice_${temp["deviceThingUid"]}",
                                                mGson.toJson(it)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        DeviceDataSyncMqtt.getInstance().insertData(it)
                        handleDataNormal(it)
                        return
                    }
                }
                return
            } else if (payload.contains("ruleDTO")) {
                // Payloads containing "ruleDTO" are only logged.
                LogUtils.i("Not handle in here")
            } else {
                // The first JSON value decides the path: an array is treated as server refresh
                // records, and anything else as a sensor measurement object.
                val json = JSONTokener(payload).nextValue()
                if (json is JSONArray) {
                    val listMqttRefresh = mutableListOf<MqttRefreshServer>()
                    for (index in 0 until json.length()) {
                        // Indices rise from zero, so inserting at index just appends in array
                        // order. Each element's text is parsed on its own.
                        listMqttRefresh.add(
                            index,
                            mGson.fromJson(
                                json.getString(index),
                                MqttRefreshServer::class.java
                            )
                        )
                    }

                    handleDataRefreshServer(listMqttRefresh)
                } else {
                    val sensorInfo =
                        mGson.fromJson(payload, SensorInfo::class.java)
                    sensorInfo?.let {
                        handleSensorOh(it)
                        return
                    }
                }

            }
        } catch (e: JsonSyntaxException) {
            LogUtils.e("Mqtt data synntax error")
        } catch (e: JSONException) {
            LogUtils.e("Mqtt data synntax error")
        }
    }

    /**
     * Only "DeviceMeasurement" messages go further. The reading's name is used directly as the
     * mMapFilter key, so a name missing from the map passes a null filter type.
     */
    private fun handleSensorOh(surResult: SensorInfo?) {
        surResult?.let { sensorInfo ->
            if ((sensorInfo.type ?: "") == "DeviceMeasurement") {
                val temperatureObj = sensorInfo.request
                val key = temperatureObj?.name ?: ""
                val value = temperatureObj?.value ?: ""
                var isSupport = mSensorEnvValueService?.isDeviceSupport(sensorInfo.deviceToken ?: "") ?: false
                if (isSupport) {
                    val filterType =
                        MqttResponseImpl.mMapFilter[key]
                    mSensorEnvValueService?.handleSaveSensorEnvOpenhab(
                        filterType,
                        value
                    )
                }
            }
        }
    }

    /**
     * Only the "DeviceMeasurement", "RegisterDevice" and "refresh" types are handled; other types
     * are dropped. This is called from the MQTT path and from the IO coroutines in both refresh
     * paths.
     */
    internal fun handleDataNormal(readResult: MqttMsgInfo?) {
        val msgType = DeviceUtils.getTypeMeasureOrState(readResult)
        if ((msgType == "DeviceMeasurement")
            || (msgType == "RegisterDevice")
            || (msgType == "refresh")
        ) {
            val listMap = readResult?.valuesHash
            val hasListMap = !listMap.isNullOrEmpty()
            // For example, {"temperature": "25"} gives hasEnvData true, and getMapNamEnv then
            // yields "temperature" for the filter lookup.
            val hasEnvData = if (hasListMap) isHasEnvData(listMap) else false
            val isSenSorEnv =
                hasListMap && isSenSorEnvRefresh(readResult)

            // Environmental data never reaches handleSync. If the sensor-env service does not
            // support the device, the message is dropped.
            if (hasEnvData || isSenSorEnv) {
                val deviceToken = readResult?.thing_token ?: ""
                var isSupport = mSensorEnvValueService?.isDeviceSupport(deviceToken) ?: false
                // When both flags are true, the refresh-style save wins over the switch-style
                // save.
                if (isSenSorEnv) {
                    if (isSupport) {
                        mSensorEnvValueService?.handleSaveEnvRefresh(readResult)
                    }
                } else {
                    if (isSupport) {
                        val filterType = MqttResponseImpl.mMapFilter[getMapNamEnv(listMap)]
                        mSensorEnvValueService?.handleSaveSensorEnvSw(
                            filterType,
                            readResult
                        )
                    }
                }
            } else {
                // Launched on the activity's lifecycleScope, so the save is cancelled if the
                // activity is destroyed.
                mActivity.get()?.run {
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            handleSync(readResult)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each status entry becomes an MqttMsgInfo and goes through handleDataNormal, with 100 ms
     * between entries. Entries with no token, or with the gateway's token (re-read for each
     * entry), are skipped.
     */
    private fun handleDataRefreshAll(refreshReadResult: MqttMsgRefreshInfo) {
        mActivity.get()?.run {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {

                    refreshReadResult.values?.status?.let { listStatus ->
                        if (listStatus.isNullOrEmpty()) {
                            return@withContext
                        } else {
                            LogUtils.d("Start Refresh all state device")
                            listStatus.map { status ->
                                status.deviceToken?.let { deviceToken ->
                                    if (deviceToken.isNullOrEmpty()) {
                                        return@map
                                    }

                                    if (deviceToken == AppTokenManager.getInstance().getGatewayPw(mActivity.get())) {
                                        return@map
                                    }

                                    // For example, a request with no value records "status" ->
                                    // "ONLINE" in its metadata map. If metadataHash is null, no
                                    // status is added and valuesHash stays null.
                                    val valueState = status.request?.value ?: "ONLINE"
                                    val valueHashData = status.request?.metadataHash
                                    valueHashData?.put("status", valueState)
                                    val readResultObj = MqttMsgInfo()
                                    readResultObj.thing_token = deviceToken
                                    readResultObj.valuesHash = valueHashData
                                    handleDataNormal(readResultObj)
                                    delay(100)
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Each server record's deviceToken and values become an MqttMsgInfo. Records are dispatched
     * one by one on IO, 100 ms apart.
     */
    private fun handleDataRefreshServer(readResult: List<MqttRefreshServer>) {
        if (readResult.isNullOrEmpty()) {
            return
        } else {
            mActivity.get()?.run {
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                            readResult.map {
                                val readResultObj = MqttMsgInfo()
                                readResultObj.thing_token = it.deviceToken
                                readResultObj.valuesHash = it.values
                                handleDataNormal(readResultObj)
                                delay(100)
                        }
                    }
                }
            }
        }
    }

    /**
     * Services are tried in a fixed order. Each one first gets the current device list, and the
     * first whose isDeviceSupport accepts the token saves the message and ends the search. The
     * general service is tried last, as a fallback.
     */
    internal suspend fun handleSync(readResult: MqttMsgInfo?) {
        withContext(Dispatchers.IO) {
            readResult?.let { itData ->

                mCurtain2bValueService?.let { curtain2b ->
                    curtain2b.setListDevice(mListDeviceSync)
                    // For example, the keys switch1, switch2 and switch1_command cause two saves
                    // of the same message. A supported curtain with no matching key still ends the
                    // search.
                    if (curtain2b.isDeviceSupport(itData.thing_token ?: "")) {
                        // Save once for every switch key that is not a command
                        itData.valuesHash?.keys?.map {key ->
                            if (!(key ?: "").contains("command") && ((key ?: "").contains("switch1") || (key ?: "").contains(
                                    "switch2"
                                ))) {
                                curtain2b.handleSaveValue(itData)
                            }
                        }
                        return@withContext
                    }
                }

                mLampValueService?.let { lamp ->
                    lamp.setListDevice(mListDeviceSync)

                    if (lamp.isDeviceSupport(itData.thing_token ?: "")) {
                        lamp.handleSaveValue(itData)
                        return@withContext
                    }
                }

                mDimmerValueService?.let { dimmer ->
                    dimmer.setListDevice(mListDeviceSync)

                    if (dimmer.isDeviceSupport(itData.thing_token ?: "")) {
                        dimmer.handleSaveValue(itData)
                        return@withContext
                    }
                }

                mGoogleHomeValueService?.let { googleHome ->
                    googleHome.setListDevice(mListDeviceSync)

                    if (googleHome.isDeviceSupport(itData.thing_token ?: "")) {
                        googleHome.handleSaveValue(itData)
                        return@withContext
                    }
                }

                mSmartPlugValueService?.let { smartPlug ->
                    smartPlug.setListDevice(mListDeviceSync)

                    if (smartPlug.isDeviceSupport(itData.thing_token ?: "")) {
                        smartPlug.handleSaveValue(itData)
                        return@withContext
                    }
                }


                mSensorEnvValueService?.let { sensorEnv ->
                    sensorEnv.setListDevice(mListDeviceSync)

                    if (sensorEnv.isDeviceSupport(itData.thing_token ?: "")) {
                        sensorEnv.handleSaveValue(itData)
                        return@withContext
                    }
                }

                mSensorValueService?.let { sensor ->
                    sensor.setListDevice(mListDeviceSync)

                    if (sensor.isDeviceSupport(itData.thing_token ?: "")) {
                        sensor.handleSaveValue(itData)
                        return@withContext
                    }
                }

                // The general service gets the list here, before the air purifier check, and again
                // in its own block below.
                mGeneralValueService?.setListDevice(mListDeviceSync)


                // Air purifiers are checked after the sensor services and before the general
                // fallback.
                mAirPurifierValueService?.let { airPurifier ->
                    airPurifier.setListDevice(mListDeviceSync)
                    if (airPurifier.isDeviceSupport(itData.thing_token ?: "")) {
                        airPurifier.handleSaveValue(itData)
                        return@withContext
                    }
                }

                mGeneralValueService?.let { general ->
                    general.setListDevice(mListDeviceSync)

                    // This is the last candidate, so no return is needed. An unsupported token is
                    // simply not saved.
                    if (general.isDeviceSupport(itData.thing_token ?: "")) {
                        general.handleSaveValue(itData)
                    }
                }
            }
        }
    }

    /**
     * Only the service references are cleared. Later messages still parse, but handleSync and the
     * sensor paths find no service and save nothing.
     */
    override fun dispose() {

        mCurtain2bValueService = null
        mLampValueService = null
        mDimmerValueService = null
        mGeneralValueService = null
        mSensorEnvValueService = null
        mSensorValueService = null
        mGoogleHomeValueService = null
        mSmartPlugValueService = null
        mAirPurifierValueService = null
    }

    /**
     * The matches are case-sensitive substring matches on any key. For example, "room_co2level"
     * matches, but "CO2Level" does not.
     */
    private fun isHasEnvData(listMap: HashMap<String, String>?): Boolean {
        if (listMap.isNullOrEmpty()) {
            return false
        }
        // map is used only to iterate, and the return inside exits the whole function at the first
        // matching key.
        listMap.map { map ->
            if (map.key.contains("temperature")) {
                return true
            } else if (map.key.contains("humidity")) {
                return true
            } else if (map.key.contains("lightLevel")) {
                return true
            } else if (map.key.contains("tvoclevel")) {
                return true
            } else if (map.key.contains("co2level")) {
                return true
            } else if (map.key.contains("dustLevel")) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true in two cases: the eventType is "refresh", or no gateway id is stored, and in
     * either case some key contains temperature, humidity, lightLevel or dustLevel. TVOC and CO2
     * keys are never matched here, so they take the switch-style save.
     */
    private fun isSenSorEnvRefresh(readResult: MqttMsgInfo?): Boolean {
        readResult?.let { result ->
            val listMap = result?.valuesHash
            if (listMap != null && listMap.isNotEmpty()) {
                val eventType =
                    AppUtils.getValueFromKey(listMap, "eventType") ?: ""
                if (eventType == "refresh") {
                    listMap.map { map ->
                        if (map.key?.contains("temperature") == true) {
                            return true
                        } else if (map.key?.contains("humidity") == true) {
                            return true
                        } else if (map.key?.contains("lightLevel") == true) {
                            return true
                        } else if (map.key?.contains("dustLevel") == true) {
                            return true
                        }
                    }
                } else {
                    val gatewayId =
                        AppTokenManager.getInstance().getGatewayPw(mActivity.get())
                    if (gatewayId.isNullOrEmpty()) {
                        listMap.map { map ->
                            if (map.key?.contains("temperature") == true) {
                                return true
                            } else if (map.key?.contains("humidity") == true) {
                                return true
                            } else if (map.key?.contains("lightLevel") == true) {
                                return true
                            } else if (map.key?.contains("dustLevel") == true) {
                                return true
                            }
                        }
                    }

                }
            }
        }

        return false
    }


    /**
     * Returns the filter name for the first environmental key seen. HashMap iteration order is not
     * defined, so with several such keys the name chosen depends on hash order. Returns "false"
     * for an empty map and "" when no key matches. Both of these are looked up in mMapFilter as
     * they stand.
     */
    private fun getMapNamEnv(listMap: HashMap<String, String>?): String {
        if (listMap.isNullOrEmpty()) {
            return "false"
        }
        listMap.map { map ->
            if (map.key.contains("temperature")) {
                return "temperature"
            } else if (map.key.contains("humidity")) {
                return "humidity"
            } else if (map.key.contains("lightLevel")) {
                return "lightLevel"
            } else if (map.key.contains("tvoclevel")) {
                // The key test is lowercase, but the returned name uses the mixed case that
                // mMapFilter is looked up with.
                return "TVOCLevel"
            } else if (map.key.contains("co2level")) {
                return "CO2Level"
            } else if (map.key.contains("dustLevel")) {
                return "dustLevel"
            }
        }
        return ""
    }
}
