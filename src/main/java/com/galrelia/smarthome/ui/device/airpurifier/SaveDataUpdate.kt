/*
 * Turns one MQTT message for the shown air purifier into an AirPurifierMqttData and passes it to
 * the fragment's view model. On the IO dispatcher it drops messages for another device token and
 * requires a cached state for that token in MapStateService. It loads every reading from that
 * cached JSON, then overlays any values the message carries. The result is dropped again if a
 * control the user just tapped has not yet been confirmed through hashMap and clickChannel. Only a
 * non-null result reaches viewModel.updateData, back on the caller's context after withContext
 * returns.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import android.util.Log
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AirPurifierFragment.saveDataUpdate(vararg params: MqttMsgInfo?) {
    // Negative one and zero are placeholders. Every one of them is overwritten from the cached
    // JSON before any result can be built, so they never reach AirPurifierSave.
    var power = -1
    var pm25 = 0f
    var temp = 0f
    var humi = -1f
    var smel = 0f
    var lux = -1
    var aqi = -1
    var mode = -1
    var speed = -1
    var humidifierMode = -1
    var anion = -1
    var mute = -1
    var lock = -1
    var timer = -1
    var time = -1
    var warn = -1
    var uv = -1

    // Only the first vararg entry is read, and any later ones are ignored.
    val msgInfo = params[0]
    // The block yields null whenever the message must be dropped. The run block below acts only on
    // a non-null result.
    withContext<AirPurifierMqttData?>(Dispatchers.IO) {
        var isDisconnect = false
        val mqttMsgInfo: MqttMsgInfo = msgInfo ?: return@withContext null
        // A missing device gives an empty token, so any message with a non-empty thing_token is
        // dropped.
        if (mqttMsgInfo.thing_token != (this@saveDataUpdate.mAirPurifierDevice?.deviceToken ?: "")) return@withContext null
        val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(mqttMsgInfo)
        // If valuesHash is null, the let block is skipped and the whole withContext result is
        // null.
        mqttMsgInfo.valuesHash?.let {
            // Messages without an itemState entry are not state updates and are dropped.
            val stateDevice = AppUtils.getValueFromKey(it, "itemState") ?: return@withContext null
            val mMapState = MapStateService.getInstance().mapState
            val deviceToken = this@saveDataUpdate.mAirPurifierDevice?.deviceToken ?: ""
            if (mMapState == null || !mMapState.containsKey(deviceToken)) {
                return@withContext null
            }
            // Receiving data resets the disconnect countdown, restarting it only while the screen
            // is not paused. On BA400 it also clears the pending refresh flag.
            if (!openHabAvailable()) {
                countdownTimerToDisconnect?.cancel()
                if (!isPauseScreen) {
                    countdownTimerToDisconnect?.start()
                }
                if (thingType == ThingType.AirPurifier_BA400.type) {
                    this@saveDataUpdate.isRefreshNeededforBA400 = false
                    Log.e("AirPurifierFragment", "[BA400] CountdownTimerToDisconnect --> cancel when receive data")
                }
            }

            // Only go on when the stored state holds the device values
            val stateJson = mMapState[deviceToken]
            if (stateJson.isNullOrEmpty() || !stateJson.contains("pwr")) {
                return@withContext null
            }

            // The org.json getters throw if any of these keys is missing or is not a number or
            // boolean. The earlier check only looks for the text pwr, not for the full set of
            // keys.
            val obj = JSONObject(stateJson)
            power = obj.getInt("pwr")
            pm25 = BigDecimal.valueOf(obj.getDouble("pm25")).toFloat()
            temp = BigDecimal.valueOf(obj.getDouble("temp")).toFloat()
            humi = BigDecimal.valueOf(obj.getDouble("humi")).toFloat()
            smel = BigDecimal.valueOf(obj.getDouble("smel")).toFloat()
            lux = obj.getInt("lux")
            aqi = obj.getInt("aqi")
            mode = obj.getInt("mode")
            speed = obj.getInt("spd")
            humidifierMode = obj.getInt("humier")
            anion = obj.getInt("anion")
            mute = obj.getInt("mute")
            lock = obj.getInt("lock")
            timer = obj.getInt("timer")
            time = obj.getInt("time")
            warn = obj.getInt("warn")
            uv = obj.getInt("uv")
            isDisconnect = obj.getBoolean("isDisconnect")
            Log.e("AirPurifierFragment", "[RECEIVE DATA] saveData isOpenHabAvailable ${openHabAvailable()} --- isDisconnect $isDisconnect --- state $stateDevice")
            // After a device rename the cached disconnect flag is ignored and the device is
            // treated as connected.
            if (this@saveDataUpdate.isChangedDeviceName) {
                isDisconnect = false
            }

            // This runs before the config filter, so even a dropped config message updates the
            // device's disconnected state.
            this@saveDataUpdate.mAirPurifierDevice!!.setDisconnected(isDisconnect)

            //filter
            if (it.size < 3 && it.toString().contains("config")) {
                // A short hash, with fewer than three entries, whose text mentions config is a
                // configuration reply rather than readings, so nothing is emitted.
                return@withContext null
            } else {
                // Keys are matched by substring, so one key can update more than one field unless
                // excluded. Each value is parsed with toFloat, which throws on non-numeric text.
                // Integer fields are then truncated, so 2.0 becomes 2.
                it.forEach { item ->
                    val key = item.key ?: ""
                    if (key.contains("pwr") && power != item.value.toFloat().toInt()) {
                        power = item.value.toFloat().toInt()
                    }
                    if (key.contains("pm25") && pm25 != item.value.toFloat()) {
                        pm25 = item.value.toFloat()
                    }
                    if (key.contains("temp") && temp != item.value.toFloat()) {
                        temp = item.value.toFloat()
                    }
                    // The humier exclusion stops humidifier-mode keys from also setting humidity.
                    if (key.contains("humi") && !key.contains("humier") && humi != item.value.toFloat()) {
                        // Humidity readings of 10 or below are ignored and the cached value is
                        // kept, so 8.5 leaves humi unchanged.
                        if (item.value.toFloat() > 10f) {
                            humi = item.value.toFloat()
                        }
                    }
                    if (key.contains("smel") && smel != item.value.toFloat()) {
                        smel = item.value.toFloat()
                    }
                    if (key.contains("lux") && lux != item.value.toFloat().toInt()) {
                        lux = item.value.toFloat().toInt()
                    }
                    if (key.contains("aqi") && aqi != item.value.toFloat().toInt()) {
                        aqi = item.value.toFloat().toInt()
                    }
                    // Matches any key containing mode. The humidifier key humier does not contain
                    // it, so it does not collide.
                    if (key.contains("mode") && mode != item.value.toFloat().toInt()) {
                        mode = item.value.toFloat().toInt()
                    }
                    if (key.contains("spd") && speed != item.value.toFloat().toInt()) {
                        speed = item.value.toFloat().toInt()
                    }
                    if (key.contains("humier") && humidifierMode != item.value.toFloat()
                            .toInt()
                    ) {
                        humidifierMode = item.value.toFloat().toInt()
                    }
                    if (key.contains("anion") && anion != item.value.toFloat().toInt()) {
                        anion = item.value.toFloat().toInt()
                    }
                    if (key.contains("mute") && mute != item.value.toFloat().toInt()) {
                        mute = item.value.toFloat().toInt()
                    }
                    if (key.contains("lock") && lock != item.value.toFloat().toInt()) {
                        lock = item.value.toFloat().toInt()
                    }
                    if (key.contains("timer") && timer != item.value.toFloat().toInt()) {
                        timer = item.value.toFloat().toInt()
                    }
                    // The timer exclusion keeps timer keys out of time, since timer contains time.
                    if (key.contains("time") && !key.contains("timer") && time != item.value.toFloat()
                            .toInt()
                    ) {
                        time = item.value.toFloat().toInt()
                    }
                    if (key.contains("warn") && warn != item.value.toFloat().toInt()) {
                        warn = item.value.toFloat().toInt()
                    }
                    if (key.contains("uv") && uv != item.value.toFloat().toInt()) {
                        uv = item.value.toFloat().toInt()
                    }
                }

                var spdValue = 0;
                // BA400 only knows the LOW, MEDIUM and HIGH speeds, which map to levels 1 to 3.
                // Any other raw speed becomes 0, and the fan display is refreshed from the current
                // mode.
                if (this@saveDataUpdate.thingType == ThingType.AirPurifier_BA400.type){
                    spdValue = when (speed) {
                        AirPurifierFragment.FanValue.LOW.value -> 1
                        AirPurifierFragment.FanValue.MEDIUM.value -> 2
                        AirPurifierFragment.FanValue.HIGH.value -> 3
                        else -> 0
                    }
                    this@saveDataUpdate.updateFanSpeedByModeBA400(mode)
                } else {
                    // Other models map seven raw speeds to levels 0 to 6. An unknown raw value
                    // also falls to 0, the same level as SILENT.
                    spdValue = when (speed) {
                        AirPurifierFragment.FanValue.SILENT.value -> 0
                        AirPurifierFragment.FanValue.LOW.value -> 1
                        AirPurifierFragment.FanValue.MEDIUM.value -> 2
                        AirPurifierFragment.FanValue.HIGH.value -> 3
                        AirPurifierFragment.FanValue.TURBO.value -> 4
                        AirPurifierFragment.FanValue.MAXSPEED.value -> 5
                        AirPurifierFragment.FanValue.AUTO.value -> 6
                        else -> 0
                    }
                }
                // Humidifier mode arrives as a bit flag
                val humidifierModeValue = when (humidifierMode) {
                    // Each single bit maps to its position plus one, so 8 gives 4 and 32 gives 6.
                    // A combination such as 12, which is 4 plus 8, is not listed and yields 0.
                    1 -> 1
                    2 -> 2
                    4 -> 3
                    8 -> 4
                    16 -> 5
                    32 -> 6
                    else -> 0
                }
                // The argument order must follow AirPurifierSave's constructor. Speed and
                // humidifier mode are passed as the mapped levels, not the raw values.
                val saveData =
                    AirPurifierSave(
                        power,
                        pm25,
                        temp,
                        humi,
                        smel,
                        lux,
                        aqi,
                        mode,
                        spdValue,
                        humidifierModeValue,
                        anion,
                        mute,
                        lock,
                        timer,
                        time,
                        warn,
                        uv
                    )

                // clickChannel names the control the user last tapped, and hashMap holds the value
                // expected back for it. For the compared channels the message is accepted only
                // when the echoed value matches, which also clears hashMap. A missing entry never
                // matches, so such messages are dropped until a match arrives.
                val isReceiveDataProper = when (clickChannel) {
                    "pwr" -> {
                        // For example, with hashMap holding pwr to 1, a message still reporting
                        // power 0 is rejected and the pending entry is kept.
                        if (hashMap[clickChannel] == power) {
                            hashMap.clear()
                            true
                        } else {
                            false
                        }
                    }

                    "uv" -> {
                        if (hashMap[clickChannel] == uv) {
                            hashMap.clear()
                            true
                        } else {
                            false
                        }
                    }

                    "mute" -> {
                        // Mute, humidifier mode, speed and mode are accepted on the first message
                        // after the tap, whatever value it carries.
                        hashMap.clear()
                        true
                    }

                    "humier" -> {
                        hashMap.clear()
                        true
                    }

                    "anion" -> {
                        if (hashMap[clickChannel] == anion) {
                            hashMap.clear()
                            true
                        } else {
                            false
                        }
                    }

                    "lock" -> {
                        if (hashMap[clickChannel] == lock) {
                            hashMap.clear()
                            true
                        } else {
                            false
                        }
                    }

                    "spd" -> {
                        hashMap.clear()
                        true
                    }

                    "mode" -> {
                        hashMap.clear()
                        true
                    }

                    "CHANNEL_AUTO" -> {
                        // The auto button is confirmed against the mode value, not a field of its
                        // own.
                        if (hashMap[clickChannel] == mode) {
                            hashMap.clear()
                            true
                        } else {
                            false
                        }
                    }

                    else -> {
                        // An unknown or empty channel clears any pending expectation. The empty
                        // case is still emitted by the check below, while an unknown channel drops
                        // the message.
                        hashMap.clear()
                        false
                    }
                }

                // isActive is the withContext coroutine's own state, so a cancelled update is
                // marked inactive in the result.
                if ((isReceiveDataProper) || clickChannel == "") {
                    AirPurifierMqttData(
                        thingType = thingType,
                        type = typeMeasureOrState ?: "",
                        airPurifierInfo = saveData,
                        isActive = isActive,
                        isDisconnect = isDisconnect
                    )
                } else {
                    null
                }
            }

        }
    }?.run {
        LogUtils.d("dataChange $this")
        // Runs after withContext has returned, so the view model receives the data on the
        // coroutine's original dispatcher.
        viewModel.updateData(this)
    }
}
