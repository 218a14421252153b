/*
 * Turns a recognized voice phrase into a JSON settings string for one air purifier, or returns ""
 * when nothing applies. generateCommandAi removes the device name from the phrase and scans the
 * shared command map for an on/off key. It then loads the device's last known state through
 * setOldData. If the on/off phrase names the device, the whole stored state is sent with power
 * set. Otherwise each feature found by getModeControl is applied through the matching lookup
 * helper and getIndexFan. The state fields, match counter and flags are instance fields, so their
 * values persist between calls on the same instance.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierConfig
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.airpurifier.AirPurifierFragment
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import org.json.JSONObject

class AirPurifierGenCommand : IGenerateCommand {
    /**
     * Defaults for the device settings; setOldData overwrites them from the stored state, and each
     * field maps directly to an AirPurifierConfig argument.
     */
    private var pwr = 0
    private var modeSleep = 2
    private var spd = 2
    private var humier = 1
    private var anion = 1
    private var mute = 0
    private var lock = 0
    private var timer = 0
    private var time = 0
    /**
     * Fan speed steps, ordered low to high; getIndexFan moves spd along this list by position, so
     * spd is expected to hold one of these values.
     */
    private var listFan: IntArray = intArrayOf(1, 2, 4, 8, 16, 32, 64)
    private var uv = 0
    /**
     * Counts the feature changes that actually apply; the final branch emits JSON only when it is
     * above zero, and "auto" branches decrement it to cancel a fan change that does nothing.
     */
    private var mFoundMatch = 0
    private var isSpeedChange = false
    private var isCheckSleep = false
    private var isCheckStatusOnOff = false
    private var isCheckLock = false
    /**
     * Returns "" for null input, for a phrase that is only the device name, for a locked device on
     * the power path, or when no feature change applies.
     */
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) return ""
        val devName = deviceEntity.getDeviceName().lowercase()
        // The device name is removed so the feature and command keys are matched only against the
        // remaining words.
        val newData = data.lowercase().replace(devName, "")
        if (TextUtils.isEmpty(newData)) return ""
        var valuesStatus = ""

        // The first key found in map iteration order wins; the break stops later keys from
        // overriding valuesStatus.
        for (entry in DeviceTrainCommand.mMapCommandEn) {
            if (newData.lowercase().contains(entry.key)) {
                val regex1 =
                    "${StringUtils.unaccent(entry.key)} ${Regex.escape(StringUtils.unaccent(devName))}".toRegex() // command followed by device name
                val regex2 =
                    "${Regex.escape(StringUtils.unaccent(devName))} ${StringUtils.unaccent(entry.key)}".toRegex() // device name followed by command
                // A power on/off counts only when the command and device name are adjacent.
                // Name-first must be the whole unaccented phrase, while command-first may appear
                // anywhere. Phrases mentioning "ion" or "tu dong" are left to the anion/auto
                // handling below. The key is used as a regex pattern, so metacharacters in it
                // change matching. The name is matched literally.
                if ((regex1.containsMatchIn(StringUtils.unaccent(data)) && !StringUtils.unaccent(
                        data
                    ).contains("ion") && !StringUtils.unaccent(data)
                        .contains("tu dong")) || (regex2.matches(
                        StringUtils.unaccent(data)
                    ) && !StringUtils.unaccent(data).contains("ion") && !StringUtils.unaccent(data)
                        .contains("tu dong"))
                ) {
                    isCheckStatusOnOff = true
                }
                // valuesStatus is kept even when the power condition failed, so it still decides
                // pwr below.
                valuesStatus = entry.value
                break
            }
        }
        // Stored state is loaded after the command scan and before pwr is set, so the computed pwr
        // always replaces the stored one.
        setOldData(deviceEntity)
        // pwr is 1 for any value other than "OFF", including "" when no command key matched.
        pwr = if (valuesStatus != "OFF") {
            1
        } else {
            0
        }
        val modeControl = getModeControl(newData)
        // A phrase that matched an "OFF" command but also names a feature is treated as a feature
        // change, so power stays on, e.g. a phrase that switches off only the anion.
        if (valuesStatus == "OFF") {
            if (modeControl.isNotEmpty()) {
                pwr = 1
            }
        }

        // The power path sends the full stored state with only pwr changed; the feature path below
        // applies each detected change first.
        return if (isCheckStatusOnOff) {
            // A locked device ignores power commands entirely.
            if (lock == 1) {
                ""
            } else {
                if (modeSleep == 1 && isCheckSleep) {
                    spd = 2
                }
                // Power commands on the PO800 clear any running timer.
                if (deviceEntity.deviceTypeToken == ThingType.AirPurifier_PO800.type) {
                    timer = 0
                    time = 0
                }
                val airInfo = AirPurifierConfig(
                    pwr,
                    modeSleep,
                    spd,
                    humier,
                    anion,
                    lock,
                    timer,
                    time,
                    mute,
                    uv
                )
                LogUtils.d("voiceGenerate Gson $airInfo")
                Gson().toJson(airInfo)
            }
        } else {
            val dataTemp: String
            // Features run in the fixed order given by getModeControl, so a fan step that changes
            // modeSleep happens before the mode step compares against it.
            if (modeControl.isNotEmpty()) {
                for (mode in modeControl) {
                    if (mode == "anion") {
                        val anionValue = getAnion(newData)
                        if (!TextUtils.isEmpty(anionValue)) {
                            anion = anionValue.toInt()
                        }
                        mFoundMatch++
                    } else if (deviceEntity.deviceTypeToken != ThingType.AirPurifier_BA400.type && mode == "uv") {
                        val uvValue = getUV(newData)
                        if (!TextUtils.isEmpty(uvValue)) {
                            uv = uvValue.toInt()
                        }
                        mFoundMatch++
                    } else if (mode == "lock") {
                        val isLock = getLock(newData)
                        if (!TextUtils.isEmpty(isLock)) {
                            lock = isLock.toInt()
                            isCheckLock = true
                        }
                        mFoundMatch++
                    } else if (mode == "mute") {
                        val isMute = getMute(newData)
                        if (!TextUtils.isEmpty(isMute)) {
                            mute = isMute.toInt()
                        }
                        mFoundMatch++
                    } else if (mode == "fan") {
                        val isFan = getFan(newData)
                        LogUtils.e("voiceGenerate: FAN rest $newData --- data $isFan ---spd $spd")
                        isSpeedChange = true
                        if (!TextUtils.isEmpty(isFan)) {
                            // "up"/"down" step through listFan, "auto_off" keeps the speed except
                            // on the BA400 (reset to 2), and any other value is parsed as a
                            // literal speed.
                            spd = when (isFan) {
                                "up", "down" -> {
                                    getIndexFan(isFan, deviceEntity)
                                }

                                "auto_off" -> {
                                    if (deviceEntity.deviceTypeToken == ThingType.AirPurifier_BA400.type) {
                                        2
                                    } else {
                                        if (spd == 64) {
                                            64
                                        } else {
                                            spd
                                        }
                                    }
                                }

                                else -> {
                                    isFan.toInt()
                                }
                            }
                            mFoundMatch++
                            if ((newData.contains("bật") || newData.contains("mở") || newData.contains(
                                    "turn on"
                                )) && (newData.contains("auto") || newData.contains("tự động"))
                            ) {
                                // For phrases that switch auto on, the BA400 uses the AUTO mode,
                                // unless it is sleeping, in which case the fan change is
                                // cancelled; other models use speed 64 as their auto setting.
                                if (deviceEntity.deviceTypeToken == ThingType.AirPurifier_BA400.type) {
                                    if (modeSleep != AirPurifierFragment.ModeValue.SLEEP.value) {
                                        modeSleep = AirPurifierFragment.ModeValue.AUTO.value
                                    } else {
                                        mFoundMatch--
                                    }
                                }
                                else{
                                    spd = 64
                                }
                            }
                            // Switching auto off only counts when auto is active, meaning the AUTO
                            // mode, or, for models other than the BA400, speed 64. It then drops
                            // to manual at speed 2, keeping sleep mode if set; otherwise the
                            // earlier increment is cancelled.
                            if ((newData.contains("tắt") || newData.contains("đóng") || newData.contains(
                                    "turn off"
                                )) && (newData.contains("auto") || newData.contains("tự động"))
                            ) {
                                if (deviceEntity.deviceTypeToken == ThingType.AirPurifier_BA400.type) {
                                    if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value) {
                                        modeSleep = AirPurifierFragment.ModeValue.MANUAL.value
                                        spd = 2
                                    } else {
                                        mFoundMatch--
                                    }
                                } else {
                                    // Example: a model other than the BA400 in sleep mode at spd
                                    // 64 keeps sleep mode, gets spd 2 and still counts as a match.
                                    if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value || spd == 64) {
                                        if (modeSleep != AirPurifierFragment.ModeValue.SLEEP.value) {
                                            modeSleep =
                                                AirPurifierFragment.ModeValue.MANUAL.value
                                        }
                                        spd = 2
                                    } else {
                                        mFoundMatch--
                                    }
                                }
                            }
                            LogUtils.e("voiceGenerate FAN: =========> spd ${spd} <==========")
                        }
                    } else if (deviceEntity.deviceTypeToken != ThingType.AirPurifier_BA400.type && mode == "temp") {
                        val isTemp = getTemp(newData)
                        if (!TextUtils.isEmpty(isTemp)) {
                            humier = isTemp.toInt()
                            mFoundMatch++
                        }
                    } else if (mode == "mode") {
                        val isMode = getMode(newData)
                        // Requesting the mode the device is already in is not counted, so on its
                        // own it produces "".
                        if (isMode.toInt() != modeSleep) {
                            if (!TextUtils.isEmpty(isMode)) {
                                // For either device type, moving to mode 2 from AUTO resets the
                                // speed to 2, and mode 1 forces speed 1.
                                if (isMode.toInt() == "2".toInt()) {
                                    if (deviceEntity.deviceTypeToken != ThingType.AirPurifier_BA400.type) {
                                        if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value) {
                                            spd = 2
                                        }
                                    } else if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value) {
                                        spd = 2
                                    }
                                } else if (isMode.toInt() == "1".toInt()) {
                                    spd = 1
                                }
                                modeSleep = isMode.toInt()
                            } else {
                                modeSleep = "2".toInt()
                            }
                            mFoundMatch++
                        }
                    }
                }
                // A locked device accepts the change only when this phrase itself set the lock
                // value through the lock branch, so other changes are dropped while it stays
                // locked.
                if (mFoundMatch > 0) {
                    if (lock == 0) {
                        pwr = 1
                        dataTemp = Gson().toJson(
                            AirPurifierConfig(
                                pwr,
                                modeSleep,
                                spd,
                                humier,
                                anion,
                                lock,
                                timer,
                                time,
                                mute,
                                uv
                            )
                        )
                        dataTemp
                    } else {
                        // isCheckLock is set only when getLock returned a value, so an unlock
                        // phrase is what lets a locked device through here.
                        if (isCheckLock) {
                            pwr = 1
                            if (modeSleep == AirPurifierFragment.ModeValue.SLEEP.value && isCheckSleep) {
                                spd = 2
                            }
                            val dataTemp = Gson().toJson(
                                AirPurifierConfig(
                                    pwr,
                                    modeSleep,
                                    spd,
                                    humier,
                                    anion,
                                    lock,
                                    timer,
                                    time,
                                    mute,
                                    uv
                                )
                            )
                            dataTemp
                        } else {
                            ""
                        }
                    }
                } else {
                    ""
                }
            } else {
                ""
            }
        }
    }

    /**
     * Returns the next or previous fan speed from listFan based on the current spd and may change
     * modeSleep as a side effect. For models other than the BA400, any AUTO mode is first switched
     * to MANUAL. Stepping wraps between index 1 and the top entry, so value 1 is reached only from
     * index 0. The BA400 is capped at 8, and stepping past either end switches to AUTO instead of
     * wrapping.
     */
    private fun getIndexFan(status: String, deviceEntity: DeviceEntity): Int {
        // indexOf gives -1 when spd is not in listFan; for "up" that becomes index 0, giving speed
        // 1.
        var index = listFan.indexOf(spd)
        LogUtils.e("voiceGenerate: getIndexFan()--> status $status - index $index - spd $spd - mode $modeSleep")
        if (deviceEntity.deviceTypeToken != ThingType.AirPurifier_BA400.type) {
            if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value) {
                modeSleep = AirPurifierFragment.ModeValue.MANUAL.value
            }
        }
        // Example for a model other than the BA400: spd 4 is index 2, "up" gives index 3 and
        // returns 8; spd 64 is index 6 and wraps to index 1, returning 2.
        if (status == "up") {
            if (deviceEntity.deviceTypeToken == ThingType.AirPurifier_BA400.type) {
                if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value) {
                    modeSleep = AirPurifierFragment.ModeValue.MANUAL.value
                    index = 1
                } else {
                    // At 8 the BA400 switches to AUTO and returns 8 unchanged; in sleep mode it
                    // wraps to 2 instead.
                    if (index == listFan.size - 3 - 1) { // index of 8
                        if (modeSleep != AirPurifierFragment.ModeValue.SLEEP.value) {
                            modeSleep = AirPurifierFragment.ModeValue.AUTO.value
                        } else {
                            index = 1
                        }
                    } else {
                        index += 1
                    }
                }
            } else if (index < listFan.size) {
                if (index == listFan.size - 1) {     // index of 64
                    index = 1 // loop from max back to index 1
                } else {
                    index += 1
                }
            }
        } else {
            // Example for the BA400 at spd 8 (index 3): "down" gives index 2 and returns 4; from
            // AUTO, "down" returns to MANUAL at 8.
            if (index > 0) {
                if (deviceEntity.deviceTypeToken == ThingType.AirPurifier_BA400.type) {
                    if (modeSleep == AirPurifierFragment.ModeValue.AUTO.value) {
                        modeSleep = AirPurifierFragment.ModeValue.MANUAL.value
                        index = listFan.size - 4
                    } else {
                        // At speed 2 the BA400 switches to AUTO and returns 2; in sleep mode it
                        // wraps up to 8.
                        if (index == 1) {
                            if (modeSleep != AirPurifierFragment.ModeValue.SLEEP.value) {
                                modeSleep = AirPurifierFragment.ModeValue.AUTO.value
                            } else {
                                index = listFan.size - 4 // index of 8
                            }
                        } else {
                            index -= 1
                        }
                    }
                } else {
                    // Example: spd 2 is index 1 and "down" returns 64.
                    if (index == 1) {
                        index = listFan.size - 1 // loop min to max in list
                    } else {
                        index -= 1
                    }
                }
            } else if (index == 0) { // index of min
                // From speed 1, "down" also wraps to 64.
                index = listFan.size - 1 // loop min to max in list
            }
        }
        return listFan[index]
    }

    /**
     * Adds each feature name at most once, in a fixed order: anion, uv, lock, mute, fan, temp,
     * mode. The order is the order generateCommandAi applies them.
     */
    private fun getModeControl(data: String): List<String> {
        val list: MutableList<String> = ArrayList()
        for ((key, _) in DeviceTrainCommand.mMapAirPurifierAnion) {
            if (data.lowercase().contains(key)) {
                list.add("anion")
                break
            }
        }
        for ((key, _) in DeviceTrainCommand.mMapAirPurifierUV) {
            if (data.lowercase().contains(key)) {
                list.add("uv")
                break
            }
        }
        for ((key, _) in DeviceTrainCommand.mMapAirPurifierLock) {
            if (data.lowercase().contains(key)) {
                list.add("lock")
                break
            }
        }
        for ((key, _) in DeviceTrainCommand.mMapAirPurifierMute) {
            if (data.lowercase().contains(key)) {
                list.add("mute")
                break
            }
        }
        for ((key, _) in DeviceTrainCommand.mMapAiPurifierFan) {
            if (data.lowercase().contains(key)) {
                list.add("fan")
                break
            }
        }
        for ((key, _) in DeviceTrainCommand.mMapAirPurifierTemp) {
            if (data.lowercase().contains(key)) {
                list.add("temp")
                break
            }
        }
        for ((key, _) in DeviceTrainCommand.mMapAirPurifierMode) {
            if (data.lowercase().contains(key)) {
                list.add("mode")
                break
            }
        }
        return list
    }

    /**
     * This and the other value lookups below return the value of the first key, in map iteration
     * order, that appears in the phrase, or "" when none does. They use the same maps as
     * getModeControl, so a listed feature always finds a value.
     */
    private fun getAnion(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAirPurifierAnion) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    private fun getUV(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAirPurifierUV) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    private fun getLock(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAirPurifierLock) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    private fun getMute(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAirPurifierMute) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    private fun getFan(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAiPurifierFan) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    private fun getTemp(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAirPurifierTemp) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    private fun getMode(data: String): String {
        for ((key, values) in DeviceTrainCommand.mMapAirPurifierMode) {
            if (data.lowercase().contains(key)) {
                return values
            }
        }
        return ""
    }

    /**
     * Overwrites the settings fields with the last state stored under this device's token. The
     * JSON "mode" key feeds modeSleep.
     */
    private fun setOldData(deviceEntity: DeviceEntity) {
        try {
            val device = MapStateService.getInstance()
            val mStateJsonList = device.mapState
            val key = deviceEntity.deviceToken
            // With no stored entry, the field values already on this instance stay in use.
            if (mStateJsonList != null && mStateJsonList.containsKey(key)) {
                val data = mStateJsonList[deviceEntity.deviceToken]
                // Only payloads containing "pwr" are read as full settings objects.
                if (data != null && data.isNotEmpty() && data.contains("pwr")) {
                    // getInt throws on a missing or non-numeric key; the catch leaves fields read
                    // before the failing key updated and the rest unchanged.
                    val jsonObjectOldData = JSONObject(data)
                    pwr = jsonObjectOldData.getInt("pwr")
                    modeSleep = jsonObjectOldData.getInt("mode")
                    spd = jsonObjectOldData.getInt("spd")
                    humier = jsonObjectOldData.getInt("humier")
                    anion = jsonObjectOldData.getInt("anion")
                    mute = jsonObjectOldData.getInt("mute")
                    lock = jsonObjectOldData.getInt("lock")
                    timer = jsonObjectOldData.getInt("timer")
                    time = jsonObjectOldData.getInt("time")
                    uv = jsonObjectOldData.getInt("uv")
                    LogUtils.e("voiceGenerate [OLD DATA]: pwr $pwr - modeSleep $modeSleep - spd $spd - humier $humier - anion $anion - mute $mute - lock $lock - timer $timer - time $time")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
