/*
 * Holds the latest readings of one environment sensor device as strings, along with a disconnect
 * flag, and writes them out as a SensorEnvSave through saveAll. The readings are temperature,
 * humidity, dust, brightness, CO2 and TVOC. isDeviceSupport has to run first: it picks the device,
 * rejects any whose type token is not the environment sensor type, and loads that device's saved
 * JSON state into the fields. Each MQTT or openHAB update changes one or more fields and then
 * calls saveValue. saveValue builds a fresh snapshot of every field on a background coroutine.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.constant.ParamsConstant.Sensor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.SensorEnvSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SensorEnvSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    private var mTemp = ""
    private var mHud = ""
    private var mDust = ""
    private var mBrightness = ""
    private var mCo2 = ""
    private var mTVOC = ""
    private var isDisconnect = false

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) return false

        var mList: MutableList<DeviceEntity?>? = null
        // With no mListDevices the device comes from mDeviceViewModel, otherwise from the first
        // list entry with a matching token; a miss on either path returns false.
        mDevice = if (mListDevices == null) {
            mDeviceViewModel?.getDevice(deviceToken) ?: return false;
        } else {
            mList = mListDevices!!.filter { it?.deviceToken == deviceToken }.toMutableList()
            if (mList.isNullOrEmpty()) return false
            mList[0]
        }

        val typeToken = mDevice?.deviceTypeToken ?: ""
        if (ThingType.SensorEnvironment.getType() != typeToken) return false

        // initMapData runs before initViewModel because initViewModel reads mMapState.
        initMapData()
        initViewModel(mDevice)
        return true
    }

    private fun initViewModel(mDevice: DeviceEntity?) {
        val device = mDevice ?: return

        if (mMapState.isNullOrEmpty()) return

        val key = device.deviceToken ?: ""

        // isInitDone is set only when a saved entry exists for this token, and it is set even if
        // the JSON fails to parse.
        if (mMapState!!.containsKey(key)) {
            try {
                val gson = mGson ?: return
                val sensorSave = gson.fromJson(
                    mMapState!![key],
                    SensorEnvSave::class.java
                ) ?: return

                val temp = sensorSave.temp
                val hud = sensorSave.hud
                val dust = sensorSave.dust
                val brightness = sensorSave.brightness
                val co2 = sensorSave.co2
                val tvoc = sensorSave.tvoc
                isDisconnect = sensorSave.isDisconnect ?: false

                // A null or empty saved value leaves the field unchanged, so a partial save cannot
                // blank out a reading already held.
                if (!temp.isNullOrEmpty()) {
                    mTemp = temp
                }
                if (!hud.isNullOrEmpty()) {
                    mHud = hud
                }
                if (!dust.isNullOrEmpty()) {
                    mDust = dust
                }
                if (!brightness.isNullOrEmpty()) {
                    mBrightness = brightness
                }
                if (!co2.isNullOrEmpty()) {
                    mCo2 = co2
                }
                if (!tvoc.isNullOrEmpty()) {
                    mTVOC = tvoc
                }
            } catch (e: JsonSyntaxException) {
                LogUtils.e(e.message)
            }
            isInitDone = true
        }
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        if (info == null) return
        val envState = mHandleStateService?.getEnvState(info) ?: return

        // Only the disconnect flag is taken from the env state here, and the current readings are
        // saved again alongside it.
        isDisconnect = envState.isDisconnect ?: false
        saveValue()
    }

    override fun handleSaveSensorEnvSw(type: Sensor?, info: MqttMsgInfo?) {
        val sensorType = type ?: return
        if (info == null) return
        if (info.valuesHash.isNullOrEmpty()) return

        // A key that contains one of the four substrings replaces value, so when several keys
        // match, the last one in the map's iteration order wins. A hash with no matching key
        // leaves value empty and returns.
        var value = ""
        for ((key, value1) in info.valuesHash!!) {
            if (key.contains("temperature"))
                value = value1
            if (key.contains("humidity"))
                value = value1
            if (key.contains("lightLevel"))
                value = value1
            if (key.contains("dustLevel"))
                value = value1
        }

        if (value.isNullOrEmpty()) return

        // handleValue turns this name back into a Sensor through Sensor.valueOf.
        handleValue(sensorType.toString(), value)
    }

    override fun handleSaveSensorEnvOpenhab(type: Sensor?, value: String?) {
        val sensorType = type ?: return
        if (value.isNullOrEmpty()) return

        handleValue(sensorType.toString(), value)
    }

    override fun handleSaveEnvRefresh(info: MqttMsgInfo?) {
        if (info == null) return
        val envState = mHandleStateService?.getEnvState(info) ?: return

        // A refresh replaces these four readings and uses "" when one is absent, while CO2 and
        // TVOC keep their earlier values.
        mTemp = envState.temp ?: ""
        mHud = envState.hud ?: ""
        mDust = envState.dust ?: ""
        mBrightness = envState.brightness ?: ""
        isDisconnect = envState.isDisconnect ?: false

        saveValue()
    }

    private fun handleValue(type: String, value: String) {
        try {
            when (Sensor.valueOf(type)) {
                Sensor.Temperature -> {
                    mTemp = value
                    saveValue()
                }
                Sensor.Humidity -> {
                    mHud = value
                    saveValue()
                }
                Sensor.Dust -> {
                    mDust = value
                    saveValue()
                }
                Sensor.Brightness -> {
                    mBrightness = value
                    saveValue()
                }
                Sensor.CO2 -> {
                    mCo2 = value
                    saveValue()
                }
                Sensor.TVOC -> {
                    mTVOC = value
                    saveValue()
                }
                else -> LogUtils.d("Nothing")
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun saveValue() {
        // Nothing is saved without mGson, mMapState, a device and its token.
        if (mGson == null || mMapState == null) return
        val device = mDevice ?: return
        val key = device.deviceToken ?: return

        // The fields are read inside the coroutine, so the snapshot holds whatever values they
        // have when it runs, which may include a later update. The active flag is always written
        // as true.
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                launch {
                    val sensorSave = SensorEnvSave()
                    sensorSave.temp = mTemp
                    sensorSave.hud = mHud
                    sensorSave.dust = mDust
                    sensorSave.brightness = mBrightness
                    sensorSave.co2 = mCo2
                    sensorSave.tvoc = mTVOC
                    sensorSave.active = true
                    sensorSave.isDisconnect = isDisconnect

                    LogUtils.s("Device save: ${mGson?.toJson(sensorSave)}")

                    saveAll(key, sensorSave)
                }
            }
            // withContext returns only after its inner launch, and so saveAll, has finished; the
            // outer coroutine then cancels itself.
            this.cancel()
        }
    }
}
