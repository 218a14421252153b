/*
 * Turns a spoken sentence addressed to an infrared air conditioner into an IR command string.
 * generateCommandAi cuts the device name out of the sentence, picks an on/off word from the shared
 * command map, and reads the gateway uid, codeset, IR type, brand code and toggle flag from the
 * device configuration. For anything other than OFF, it starts from the last state cached for the
 * device token. getModeControl decides which of temperature, mode and fan the fragment mentions,
 * getTemp, getMode and getFan overwrite those fields, and the result goes to AirService. An empty
 * string means no command could be built.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.service.common.stt.DeviceDataSyncMqtt
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.IrDeviceAirData
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.StringUtils

class IrAirGenerateCommand : IGenerateCommand {
    /**
     * Shared parser used by initAirInfo for both the stored state JSON and its nested values.
     */
    private var mGson: Gson = Gson()
    /**
     * Incremented once for every setting group handled in the loop below; a value of zero sends
     * the final check into its first branch. It lives on the instance, not in the call.
     */
    private var mFoundMatch = 0
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) return ""
        // Both the name and the sentence are made lowercase and accent-free so the search succeeds
        // whatever accents or case the speech engine produced; the cut itself is made in the
        // original data.
        val deviceNameBelow = deviceEntity.deviceName.lowercase()
        val name = StringUtils.unaccent(deviceNameBelow).lowercase()
        val dataBelow = StringUtils.unaccent(data).lowercase()
        // Remove the device name from the spoken text, keeping what comes before and after it
        var indexFirst = dataBelow.indexOf(name)
        // Example: name "Living AC" and data "turn on Living AC please" give index 8 and the
        // fragment "turn on" + " please". When the name opens the sentence, only the text after it
        // is kept, so "Living AC 24" becomes " 24".
        val fragment = if (indexFirst == 0) {
            data.substring(deviceNameBelow.length)
        } else {
            data.substring(0, indexFirst).trim() + data.substring(
                data.substring(0, indexFirst).length + deviceNameBelow.length
            )
        }
        // A sentence that is only the device name leaves nothing to act on.
        if (TextUtils.isEmpty(fragment)) return ""
        var command = ""
        // Every key is tested and there is no break, so when several keys occur the value of the
        // last one in map iteration order wins. No match leaves the command empty, which falls
        // into the else branch below.
        for ((k, v) in DeviceTrainCommand.mMapCommandEn) {
            if (fragment.lowercase().contains(k)) command = v
        }
        // Missing configuration values become empty strings, so AirService always receives
        // non-null text for these.
        val gatewayUid = if (deviceEntity.configurationGatewayClass?.uid != null) {
            deviceEntity.configurationGatewayClass?.uid!!
        } else {
            ""
        }
        val deviceIdTemp = if (deviceEntity.deviceToken != null) {
            deviceEntity.deviceToken!!
        } else {
            ""
        }

        val irCodeSet = if (deviceEntity.configurationGatewayClass?.ir_codeset != null) {
            deviceEntity.configurationGatewayClass?.ir_codeset!!
        } else {
            ""
        }
        val irType = if (deviceEntity.configurationGatewayClass?.ir_type != null) {
            deviceEntity.configurationGatewayClass?.ir_type!!
        } else {
            ""
        }
        val brandId = AppUtils.getValueFromKey(
            deviceEntity.configurationGatewayHashMap,
            "brandCode"
        ) ?: ""
        // The label passed to AirService below depends on this flag: with toggle set, it chooses
        // between "POWER" and "TEMP"; without it, the label is null or empty.
        val isToggle = deviceEntity.configurationGatewayClass?.isToggle ?: false
        return when (command) {
            "OFF" -> {
                // Switching off does not use the current state: an empty string stands in place of
                // the air info, and false is passed where the other branches pass true.
                AirService.getInstance()
                    .generateAirIrCmd(
                        "", gatewayUid, irCodeSet, irType, brandId, false,
                        if (isToggle) "POWER" else null, false,
                        null
                    )
            }
            else -> {
                // The last state cached for this device token is the base, so settings the user
                // did not mention keep their cached values.
                val mqttMsgInfo = DeviceDataSyncMqtt.getInstance()
                    .getDevice(deviceIdTemp)
                val air = initAirInfo(mqttMsgInfo)
                // Each of "temp", "mode" and "fan" appears at most once, in that order.
                val modes = getModeControl(fragment)
                var hasAction = false
                if (!modes.isNullOrEmpty()) {
                    for (mode in modes) {
                        when {
                            mode == "temp" -> {
                                val temp = getTemp(fragment)
                                if (!TextUtils.isEmpty(temp)) {
                                    hasAction = true
                                    // toInt requires the temperature map value to be plain integer
                                    // text; -1 in the other branch marks no temperature.
                                    air.temp = temp.toInt()
                                } else {
                                    air.temp = -1
                                }
                                mFoundMatch++
                            }
                            mode == "mode" -> {
                                val k = getMode(fragment)
                                if (!TextUtils.isEmpty(k)) {
                                    hasAction = true
                                    air.mode = k
                                } else {
                                    air.mode = ""
                                }
                                mFoundMatch++
                            }
                            mode == "fan" -> {
                                val fan = getFan(fragment)
                                if (!TextUtils.isEmpty(fan)) {
                                    hasAction = true
                                    air.fan = fan
                                } else {
                                    air.fan = ""
                                }
                                mFoundMatch++
                            }
                        }

                    }
                }
                // && binds tighter than ||, so this reads as "all three settings cleared, or no
                // group matched". The two calls differ only in the label for a non-toggle device:
                // null here, an empty string in the other branch.
                if (air.temp == -1 && air.mode.isEmpty() && air.fan.isEmpty() || mFoundMatch == 0) {
                    AirService.getInstance()
                        .generateAirIrCmd(
                            air,
                            gatewayUid,
                            irCodeSet,
                            irType,
                            brandId,
                            true,
                            if (isToggle) {
                                // On a toggle device, "ON" with no setting changed sends "POWER";
                                // any changed setting, or any other command, sends "TEMP".
                                if (command == "ON" && !hasAction) {
                                    "POWER"
                                } else {
                                    "TEMP"
                                }
                            } else {
                                null
                            }
                        )
                } else {
                    AirService.getInstance()
                        .generateAirIrCmd(
                            air,
                            gatewayUid,
                            irCodeSet,
                            irType,
                            brandId,
                            true,
                            if (isToggle) {
                                if (command == "ON" && !hasAction) {
                                    "POWER"
                                } else {
                                    "TEMP"
                                }
                            } else {
                                ""
                            }
                        )
                }
            }
        }
    }

    /**
     * The "itemState" value is parsed as an IrDeviceControlRequest, and its values object is
     * re-serialized and parsed as IrDeviceAirData. If temperature, mode or fan speed is missing,
     * the !! raises NullPointerException and a default AirConditionerInfo is returned. The same
     * default is returned when there is no cached message.
     */
    private fun initAirInfo(mqttMsgInfo: MqttMsgInfo?): AirConditionerInfo {
        var air = AirConditionerInfo()
        if (mqttMsgInfo != null) {
            val irDeviceData = AppUtils.getValueFromKey(
                mqttMsgInfo.valuesHash,
                "itemState"
            ) ?: ""
            val rStateBase = mGson.fromJson<IrDeviceControlRequest>(
                irDeviceData,
                IrDeviceControlRequest::class.java
            )
            val irDeviceJsonString = mGson.toJson(rStateBase?.values)
            val irDeviceAir = mGson.fromJson<IrDeviceAirData>(
                irDeviceJsonString,
                IrDeviceAirData::class.java
            )
            try {
                air = AirConditionerInfo(
                    "", irDeviceAir?.temp!!.toInt(), irDeviceAir.mode!!, irDeviceAir.fanSpeed!!
                )
            } catch (e: NullPointerException) {
                air = AirConditionerInfo()
            }
        }
        return air
    }

    /**
     * Scans the temperature, mode and fan maps in turn and stops each scan at its first key found.
     * The list therefore names only which groups are mentioned, never their values; a fragment
     * with no known keys yields an empty list.
     */
    private fun getModeControl(data: String?): List<String>? {
        if (data == null) return null
        val modes = mutableListOf<String>()
        for ((k, v) in DeviceTrainCommand.mMapCommandAirTemp) {
            if (data.lowercase().contains(k)) {
                modes.add("temp")
                break
            }
        }
        for ((k, v) in DeviceTrainCommand.mMapCommandAirMode) {
            if (data.lowercase().contains(k)) {
                modes.add("mode")
                break
            }
        }
        for ((k, v) in DeviceTrainCommand.mMapCommandAirFan) {
            if (data.lowercase().contains(k)) {
                modes.add("fan")
                break
            }
        }
        return modes
    }

    /**
     * getTemp, getMode and getFan each return the value of the first key, in map iteration order,
     * that the lowercased text contains, or an empty string when none matches.
     */
    private fun getTemp(data: String): String {
        for ((k, v) in DeviceTrainCommand.mMapCommandAirTemp) {
            if (data.lowercase().contains(k)) {
                return v
            }
        }
        return ""
    }

    private fun getMode(data: String): String {
        for ((k, v) in DeviceTrainCommand.mMapCommandAirMode) {
            if (data.lowercase().contains(k)) {
                return v
            }
        }
        return ""
    }

    private fun getFan(data: String): String {
        for ((k, v) in DeviceTrainCommand.mMapCommandAirFan) {
            if (data.lowercase().contains(k)) {
                return v
            }
        }
        return ""
    }
}
