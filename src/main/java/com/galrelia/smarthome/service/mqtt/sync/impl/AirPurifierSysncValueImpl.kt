/*
 * Keeps an air purifier's last known state in memory: it loads the state from a per-device JSON
 * map, updates it from incoming MQTT value hashes and writes it back. isDeviceSupport has to run
 * first, because it picks the device, seeds the fields from the map and sets isInitDone. Until
 * that flag is set, handleSaveValue returns early. Each handleSaveValue call reloads the stored
 * JSON through getOldData, overlays the message's matching keys, derives isActived from pwr and
 * passes a fresh AirPurifierSave to saveAll. The mutable fields carry the state between these
 * steps.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils

import java.math.BigDecimal

import org.json.JSONObject

class AirPurifierSysncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {

    var pwr = 0
    var pm25 = 0f
    var temp = 0f
    var humi = 0f
    var smel = 0f
    var lux = 0
    var aqi = 0
    /**
     * mode starts at 2, unlike the other numeric fields, and keeps that value until stored state
     * or a message supplies one.
     */
    var mode = 2
    var spd = 0
    var humier = 0
    var anion = 0
    var mute = 0
    var lock = 0
    var timer = 0
    var time = 0
    var warn = 0
    var uv = 0

    private var isDisconnected = false
    /**
     * Starts true, but handleSaveValue replaces it with pwr == 1 on every message that gets past
     * its early returns.
     */
    private var isActived = true
    /**
     * Set true whenever old data is loaded or any value entry is processed, including entries
     * whose keys match nothing; this class never resets it.
     */
    var flag_save_data: Boolean = false



    /**
     * Returns false for a null or empty token, or when no device is found. A device's null type
     * token compares as "", so it is unsupported.
     */
    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) return false
        mDevice = if (mListDevices == null) {
            (mDeviceViewModel ?: return false).getDevice(deviceToken) ?: return false
        }
        else {
            // When several devices share the token, the first one in the list wins.
            mListDevices!!.filter { it?.deviceToken == deviceToken }.toMutableList().takeIf { it.isNotEmpty() }?.get(0) ?: return false
        }

        val isSupport = (mDevice?.deviceTypeToken ?: "") == ThingType.AirPurifier.type
                || (mDevice?.deviceTypeToken ?: "") == ThingType.AirPurifier_BA400.type
                || (mDevice?.deviceTypeToken ?: "") == ThingType.AirPurifier_PO600.type
                || (mDevice?.deviceTypeToken ?: "") == ThingType.AirPurifier_PO800.type
        // initViewModel returns early while mMapState is null, so initMapData runs before it.
        if (isSupport) {
            initMapData()
            initViewModel(mDevice)
        }
        return isSupport
    }

    private fun initViewModel(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null || mMapState == null) return
        val deviceToken = deviceEntity.deviceToken ?: ""
        // isInitDone is set only when the map has an entry for this token. Without one, later
        // handleSaveValue calls keep returning early.
        if (mMapState!!.containsKey(deviceToken)) {
            try {
                val temp = (mGson ?: return).fromJson(
                    mMapState!![deviceToken],
                    AirPurifierSave::class.java
                ) ?: return
                pwr = temp.pwr
                pm25 = temp.pm25
                this.temp = temp.temp
                humi = temp.humi
                smel = temp.smel
                lux = temp.lux
                aqi = temp.aqi
                mode = temp.mode
                spd = temp.spd
                humier = temp.humier
                anion = temp.anion
                mute = temp.mute
                lock = temp.lock
                timer = temp.timer
                time = temp.time
                warn = temp.warn
                uv = temp.uv
                // Stored JSON without these flags falls back to active and connected.
                isActived = temp.isActive ?: true
                isDisconnected = temp.isDisconnect ?: false
            } catch (ex: JsonSyntaxException) {
                LogUtils.e(ex.message)
            }
            // Reached even when parsing failed, so initialisation counts as done with the default
            // field values.
            isInitDone = true
        }
    }


    //region xử lý save data
    /**
     * check có data cũ hay chưa thì nạp vào
     */
    private fun getOldData() {
        // Reads the MapStateService singleton into a local that shadows the mMapState field.
        val mMapState = MapStateService.getInstance().mapState
        val deviceToken = mDevice?.deviceToken ?: ""
        if (mMapState != null && mMapState!!.containsKey(deviceToken)) {
            val state = mMapState!![deviceToken]
            //Checking Old Data
            if (!state.isNullOrEmpty() && state.contains("pwr")) {
                val jsonObject = JSONObject(state)
                pwr = jsonObject.getInt("pwr")
                // BigDecimal.valueOf goes through the double's string form, so a stored 25.3
                // becomes 25.3f.
                pm25 = BigDecimal.valueOf(jsonObject.getDouble("pm25")).toFloat()
                temp = BigDecimal.valueOf(jsonObject.getDouble("temp")).toFloat()
                humi = BigDecimal.valueOf(jsonObject.getDouble("humi")).toFloat()
                smel = BigDecimal.valueOf(jsonObject.getDouble("smel")).toFloat()
                lux = jsonObject.getInt("lux")
                aqi = jsonObject.getInt("aqi")
                mode = jsonObject.getInt("mode")
                spd = jsonObject.getInt("spd")
                humier = jsonObject.getInt("humier")
                anion = jsonObject.getInt("anion")
                mute = jsonObject.getInt("mute")
                lock = jsonObject.getInt("lock")
                timer = jsonObject.getInt("timer")
                time = jsonObject.getInt("time")
                warn = jsonObject.getInt("warn")
                uv = jsonObject.getInt("uv")
                isActived = jsonObject.getBoolean("isActive")
                isDisconnected = jsonObject.getBoolean("isDisconnect")
                this.flag_save_data = true
                Log.e("CHEEK", "PRIMITIVE OLD DATA humi + ${humi} ----- temp ${temp}")
            }
        }
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        // Runs before the isInitDone check, so stored state is reloaded even when the message is
        // then ignored.
        getOldData()

        if (!isInitDone) return
        if (info == null || mDevice == null) return
        val valuesHash = info.valuesHash ?: return

        val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(info)
        // Treats small maps that mention config as configuration messages and skips them. For
        // example, {config=1} is skipped, while a map with three entries that includes config is
        // processed.
        if (valuesHash.size < 3 && valuesHash.toString().contains("config")) return
        //region lọc tín hiệu
        for (entry in valuesHash) {
            // Keys are matched by substring, so one key can hit several branches. For example,
            // "humier" also contains "humi", and "timer" contains "time", which is why those two
            // branches exclude them.
            val matchKey = entry.key ?: ""
            if (matchKey.contains("pwr")) {
                // Integer fields parse through Float and truncate, so "1.0" gives 1 and "2.7"
                // gives 2. A value that is not numeric makes toFloat throw.
                if (pwr != entry.value.toFloat().toInt()) pwr = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("pm25")) {
                if (pm25 != entry.value.toFloat()) pm25 = entry.value.toFloat()
            }
            if (matchKey.contains("temp")) {
                if (temp != entry.value.toFloat()) temp = entry.value.toFloat()
            }
            if (matchKey.contains("humi") && !matchKey.contains("humier")) {
                if (humi != entry.value.toFloat()) {
                    // Humidity readings of 10 or below are dropped and the previous value is kept.
                    // For example, 8.0 is ignored and 45.5 is stored.
                    if (entry.value.toFloat() > 10.0f) {
                        humi = entry.value.toFloat()
                    }
                }
            }
            if (matchKey.contains("smel")) {
                if (smel != entry.value.toFloat()) smel = entry.value.toFloat()
            }
            if (matchKey.contains("lux")) {
                if (lux != entry.value.toFloat().toInt()) lux = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("aqi")) {
                if (aqi != entry.value.toFloat().toInt()) aqi = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("mode")) {
                if (mode != entry.value.toFloat().toInt()) mode = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("spd")) {
                if (spd != entry.value.toFloat().toInt()) spd = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("humier")) {
                if (humier != entry.value.toFloat().toInt()) humier = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("anion")) {
                if (anion != entry.value.toFloat().toInt()) anion = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("mute")) {
                if (mute != entry.value.toFloat().toInt()) mute = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("lock")) {
                if (lock != entry.value.toFloat().toInt()) lock = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("timer")) {
                if (timer != entry.value.toFloat().toInt()) timer = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("time") && !matchKey.contains("timer")) {
                if (time != entry.value.toFloat().toInt()) time = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("warn")) {
                if (warn != entry.value.toFloat().toInt()) warn = entry.value.toFloat().toInt()
            }
            if (matchKey.contains("uv")) {
                if (uv != entry.value.toFloat().toInt()) uv = entry.value.toFloat().toInt()
            }
            // Any status other than exactly "ONLINE" marks the device disconnected.
            if (matchKey.contains("status")) isDisconnected = entry.value != "ONLINE"
            this.flag_save_data = true
        }

        if (typeMeasureOrState == "RegisterDevice") {
            // A null activity result ends the call without saving the values updated above.
            isDisconnected = !(DeviceUtils.isDeviceActive(info) ?: return)
        }

        // Power state alone decides isActived, overriding whatever was loaded.
        isActived = pwr == 1

        saveValue()
    }
    //endregion


    private fun saveValue() {
        // Without Gson, the state map or a device token, nothing is saved and the updated fields
        // stay in memory only.
        if (mGson == null || mMapState == null) return
        val deviceToken = mDevice?.deviceToken ?: return

        // Every field is copied, so the saved object reflects the full current state rather than
        // only the keys in the last message.
        val temp = AirPurifierSave()
        //Status
        temp.isActive = isActived
        temp.isDisconnect = isDisconnected
        temp.pwr = pwr
        temp.pm25 = pm25
        temp.temp = this.temp
        temp.humi = humi
        temp.smel = smel
        temp.lux = lux
        temp.aqi = aqi
        temp.mode = mode
        temp.spd = spd
        temp.humier = humier
        temp.anion = anion
        temp.mute = mute
        temp.lock = lock
        temp.timer = timer
        temp.time = time
        temp.warn = warn
        temp.uv = uv

        LogUtils.s("Device save: ${mGson?.toJson(temp)}")
        saveAll(deviceToken, temp)
    }

}
