/*
 * Turns an MQTT state message into device state for the app. getStateDevice finds the device whose
 * token matches the message and hands the message to a handler chosen by the device's type token;
 * it returns that handler's Boolean result, or null. Each other method reads the message's
 * valuesHash, a map of key to string value, into a fresh save object of its own type. All of them
 * take the connection status, sub value and sub status first, then walk every key and match it by
 * suffix or substring. Nothing is stored between calls, so the methods can be called in any order.
 */
package com.galrelia.smarthome.service.mqtt

import android.graphics.Color
import android.util.Log

import com.galrelia.smarthome.service.device.IrobotService
import com.galrelia.smarthome.service.device.XiaomiCleanService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.save.Curtain1bSave
import com.galrelia.smarthome.service.model.save.Curtain2bSave
import com.galrelia.smarthome.service.model.save.DimmerSave
import com.galrelia.smarthome.service.model.save.GoogleHomeSave
import com.galrelia.smarthome.service.model.save.IrobotSave
import com.galrelia.smarthome.service.model.save.LampSave
import com.galrelia.smarthome.service.model.save.SensorEnvSave
import com.galrelia.smarthome.service.model.save.SensorSave
import com.galrelia.smarthome.service.model.save.SmartPlugSave
import com.galrelia.smarthome.service.model.save.XiaomiCleanSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.impl.AirPurifierStateImpl
import com.galrelia.smarthome.service.mqtt.impl.CameraStateImpl
import com.galrelia.smarthome.service.mqtt.impl.CurtainStateImpl
import com.galrelia.smarthome.service.mqtt.impl.CurtainTwoLayerStateImpl
import com.galrelia.smarthome.service.mqtt.impl.DimmerStateImpl
import com.galrelia.smarthome.service.mqtt.impl.GoogleHomeStateImpl
import com.galrelia.smarthome.service.mqtt.impl.IrControllerStateImpl
import com.galrelia.smarthome.service.mqtt.impl.IrobotStateImpl
import com.galrelia.smarthome.service.mqtt.impl.LightStateImpl
import com.galrelia.smarthome.service.mqtt.impl.SensorEnvStateImpl
import com.galrelia.smarthome.service.mqtt.impl.SensorStateImpl
import com.galrelia.smarthome.service.mqtt.impl.SirenStateImpl
import com.galrelia.smarthome.service.mqtt.impl.SmartPlugStateImpl
import com.galrelia.smarthome.service.mqtt.impl.SwitchStateImpl
import com.galrelia.smarthome.service.mqtt.impl.ValveGeekLinkStateImpl
import com.galrelia.smarthome.service.mqtt.impl.VinAircondStateImpl
import com.galrelia.smarthome.service.mqtt.impl.XiaomiCleanStateImpl
import com.galrelia.smarthome.service.mqtt.impl.XiaomiGenericStateImpl
import com.galrelia.smarthome.service.mqtt.service.IHandleStateSerivce
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

class HandleStateImpl: IHandleStateSerivce {
    /**
     * Returns null when the token or the device list is empty, when no device matches, when the
     * type matches no branch, for virtual and IR devices, and when a handler throws. Otherwise it
     * returns whatever the chosen handler returns.
     */
    override fun getStateDevice(info: MqttMsgInfo, list: List<DeviceEntity?>): Boolean? {
        val deviceToken = info.thing_token ?: ""
        if (deviceToken.isNotEmpty() && list.isNotEmpty()) {
            // Entries that are null never match, because the token being compared is not empty. If
            // several devices share the token, only the first one in list order is used.
            val deviceEntity = list.filter { mDevice ->
                mDevice?.deviceToken == deviceToken
            }.toMutableList()
            if (deviceEntity.isNotEmpty()){
                val device = deviceEntity[0]
                // The branches below are tried in order, and the first one that matches wins. Two
                // of them use a substring test rather than equality, so their order matters,
                // because a type token containing one of those names is caught before any later
                // branch.
                val deviceType = device?.deviceTypeToken ?: ""
                try {
                    // A new handler is created for each message, so no handler keeps state from
                    // one message to the next.
                    if (deviceType == ThingType.IrController2.type) {
                        return IrControllerStateImpl().getStateDevice(info)
                    } else if (deviceType.contains(ThingType.LumiSensorHt.type)) {
                        return SensorStateImpl().getStateDevice(info)
                    } else if (deviceType.contains(ThingType.Airconditioner.type)) {
                        return VinAircondStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.VinsmartSwitch1.type || deviceType == ThingType.VinsmartSwitch2.type || deviceType == ThingType.VinsmartSwitch2OneWire.type || deviceType == ThingType.VinsmartSwitch1OneWire.type || deviceType == ThingType.VinsmartSwitch3.type || deviceType == ThingType.VinsmartSwitch4.type) {
                        return SwitchStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.Curtain1.type || deviceType == ThingType.Curtain1New.type) {
                        return CurtainStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.Curtain2Layer.type || deviceType == ThingType.Curtain2LayerNew.type) {
                        return CurtainTwoLayerStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.LightPhilipsZigbee.type || deviceType == ThingType.LightPhilips.type || deviceType == ThingType.VinsmartRgbController.type) {
                        return LightStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.VinsmartScene4.type || deviceType == ThingType.VinsmartScene4Old.type || deviceType == ThingType.VinsmartScene2.type ||deviceType == ThingType.VinsmartScene3.type || deviceType == ThingType.VinsmartScene1.type || deviceType == ThingType.SmartPlug.type || deviceType == ThingType.VsmartPlug.type) {
                        return SwitchStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.SensorEnvironment.type) {
                        return SensorEnvStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.GoogleHome.type) {
                        return GoogleHomeStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.VinDoorSensor.type || deviceType == ThingType.SensorMagnet.type || deviceType == ThingType.XiaomiLock.type || deviceType == ThingType.VinWaterLeak.type || deviceType == ThingType.MotionSensor.type || deviceType == ThingType.SmokeSensor.type || deviceType == ThingType.LumiMotionSensor.type || deviceType == ThingType.XiaomiLock.type || deviceType == ThingType.XiaomiSmoke.type || deviceType == ThingType.XiaomiWaterLeak.type) {
                        return SensorStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.Camera.type || deviceType == ThingType.VsmCamera.type) {
                        return CameraStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.VinSmartDimmer.type) {
                        return DimmerStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.VinsmartSiren.type) {
                        return SirenStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.XiaomiPlug.type) {
                        return SmartPlugStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.XiaomiGeneric1.type || deviceType == ThingType.XiaomiGeneric2.type || deviceType == ThingType.XiaomiGeneric3.type || deviceType == ThingType.XiaomiGeneric4.type) {
                        // The four generic Xiaomi types share one type token family. DeviceUtils
                        // decides from the device itself whether it is a cleaning robot, which
                        // picks between the two handlers.
                        if (DeviceUtils.isXiaomiCleanDevice(device)) {
                            return XiaomiCleanStateImpl().getStateDevice(info)
                        } else {
                            return XiaomiGenericStateImpl().getStateDevice(info)
                        }
                    } else if (deviceType == ThingType.Irobot.type) {
                        return IrobotStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.ValveWaterGeekLink.type) {
                        return ValveGeekLinkStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.AirPurifier_BA400.type || deviceType == ThingType.AirPurifier_PO600.type || deviceType == ThingType.AirPurifier_PO800.type) {
                        return AirPurifierStateImpl().getStateDevice(info)
                    } else if (deviceType == ThingType.VirtualDevice.type || deviceType == ThingType.IrDevice.type) {
                        // These types have no state to read, so they return null here instead of
                        // falling through to the final null.
                        return null
                    }
                } catch (ex: Exception){
                    LogUtils.e(ex.message)
                }
            }
        }
        return null
    }

    /**
     * Builds environment sensor readings. Unlike the other readers, it does not default a missing
     * status to ONLINE. A null status therefore gives disconnect true, because null is not equal
     * to "ONLINE".
     */
    override fun getStateEnv(info: MqttMsgInfo): SensorEnvSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = SensorEnvSave()
            // Marks the sensor active whenever the message has any values at all.
            save.active = true
            val status = AppUtils.getValueFromKey(logMap, "status")
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status
            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")

            // Keys match by substring, and values are copied as strings without parsing. If two
            // keys contain the same word, the one iterated last overwrites the earlier one.
            for (key in logMap.keys) {
                if (key.contains("temperature")) save.temp = logMap[key]
                if (key.contains("humidity")) save.hud = logMap[key]
                if (key.contains("lightLevel")) save.brightness = logMap[key]
                if (key.contains("dustLevel")) save.dust = logMap[key]
                if (key.contains("battery")) save.power = logMap[key]
            }
            return save
        }
        return null
    }

    /**
     * Reads a two-layer curtain. Each layer's position comes from a key ending in _switch1 or
     * _switch2.
     */
    override fun getStateCurtain2Layer(info: MqttMsgInfo): Curtain2bSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = Curtain2bSave()
            save.active = true
            // A missing status is treated as ONLINE, so the curtain shows as connected unless the
            // message says otherwise.
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status

            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")

            for (key in logMap.keys) {
                try{
                    // Values are parsed as float and then truncated to int, so "42.9" becomes 42.
                    // A value that does not parse is skipped and the field keeps its default. A
                    // null value throws, because only NumberFormatException is caught.
                    if (key.endsWith("_switch1")) save.switch1 = logMap[key]!!.toFloat().toInt()
                    if (key.endsWith("_switch2")) save.switch2 = logMap[key]!!.toFloat().toInt()
                }catch (ex: NumberFormatException){

                }

            }
            return save
        }
        return null
    }

    /**
     * Reads a one-layer curtain. Its single position comes from any key ending in switch1.
     */
    override fun getStateCurtain1Layer(info: MqttMsgInfo): Curtain1bSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = Curtain1bSave()
            save.active = true
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status

            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey( logMap, "subStatus")
            for (key in logMap.keys) {
                try{
                    // The suffix has no underscore, so both "x_switch1" and "xswitch1" match.
                    // Parsing works as in the two-layer reader, for example "100.0" becomes 100.
                    if (key.endsWith("switch1")) save.switch = logMap[key]!!.toFloat().toInt()
                }catch (ex: NumberFormatException){

                }
            }
            return save
        }
        return null
    }

    /**
     * Reads a lamp. The on/off flag comes from the _switch key, and brightness and color come from
     * the _color key.
     */
    override fun getStateLight(info: MqttMsgInfo): LampSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = LampSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status

            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            for (key in logMap.keys) {
                // Exact comparison: only the value "ON" turns the lamp on, and any other value,
                // including "on", turns it off.
                if (key.endsWith("_switch")) save.active = logMap[key] == "ON"
                if (key.endsWith("_color")) {
                    val c = logMap[key]!!
                    try{
                        // A plain number is taken as brightness alone, for example "75.6" gives br
                        // 75. Any other value falls through to the color parse below.
                        save.br = c.toFloat().toInt()
                    }catch (ex: NumberFormatException){
                        // Values of three characters or fewer are ignored. Longer values are read
                        // as "hue,saturation,value", with saturation and value given as
                        // percentages.
                        if (c.length > 3) {
                            try{
                                // With "120,50,80", hsv becomes [120, 0.5, 0.8], and colorDisplay
                                // gets that color. The value is then forced to 1 to get a
                                // full-brightness color for colorForPick, and br becomes 80. A
                                // value with fewer than three parts, such as "12,5", changes
                                // nothing.
                                val items = c.split(",")
                                if (items.size > 2) {
                                    val hsv = FloatArray(3)
                                    hsv[0] = items[0].toFloat()
                                    hsv[1] = items[1].toFloat() / 100
                                    hsv[2] = items[2].toFloat() / 100
                                    val colorParse = Color.HSVToColor(hsv)
                                    // The array is reused, so the first color has to be built
                                    // before the value is overwritten.
                                    hsv[2] = 1f
                                    val colorDisplay = Color.HSVToColor(hsv)
                                    save.colorForPick = colorDisplay
                                    save.colorDisplay = colorParse
                                    save.br = items[2].toFloat().toInt()
                                }
                            }catch (ex: Exception){
                                LogUtils.e("Parse color light error")
                            }
                        }
                    }

                }
            }
            return save
        }
        return null
    }

    /**
     * Reads a dimmer. Its on flag comes from the _switch key and its brightness from the _dimmer
     * key.
     */
    override fun getStateDimmer(info: MqttMsgInfo): DimmerSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = DimmerSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status

            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")

            for (key in logMap.keys) {
                // Substring test, unlike the lamp's exact match, so any value containing "ON"
                // turns the dimmer on.
                if (key.endsWith("_switch")) save.active = logMap[key]!!.contains("ON")
                if (key.endsWith("_dimmer")) {
                    try{
                        // "64.0" gives brightness 64. A value that does not parse leaves
                        // brightness at its default.
                        save.brightness = logMap[key]!!.toFloat().toInt()
                    }catch (ex: NumberFormatException){

                    }
                }
            }
            return save
        }
        return null
    }

    /**
     * Reads a smart speaker, taking its active flag from the mute key and its volume from the
     * volume key.
     */
    override fun getStateGoogleHome(info: MqttMsgInfo): GoogleHomeSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = GoogleHomeSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status
            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            for (key in logMap.keys) {
                // The flag is inverted: a mute value containing "OFF" means the speaker is not
                // muted, and active becomes true.
                if (key.endsWith("_mute")) save.active = logMap[key]!!.contains("OFF")
                if (key.endsWith("_volume")) {
                    try{
                        // Volume is truncated to int, so "35.5" gives 35. A bad number leaves
                        // volume unchanged.
                        save.volume = logMap[key]!!.toFloat().toInt()
                    }catch (ex: NumberFormatException){

                    }
                }
            }
            return save
        }
        return null
    }

    /**
     * Reads a smart plug. The state and power key names vary by model, so several suffixes are
     * accepted for each.
     */
    override fun getSmartPlugHome(info: MqttMsgInfo): SmartPlugSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = SmartPlugSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status

            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            for (key in logMap.keys) {
                // A key ending in "switch" or "plug1_state" sets active when its value contains
                // "ON". If both keys are present, the one iterated last decides.
                if (key.endsWith("plug1_state") || key.endsWith("switch")) save.active =
                    logMap[key]!!.contains("ON")
                // The "power" suffix already covers "activepower". Power stays a float, so "12.5"
                // gives 12.5.
                if (key.endsWith("plug1_ap") || key.endsWith("power") || key.endsWith("activepower")) {
                    try{
                        save.power = logMap[key]!!.toFloat()
                    }catch (ex: NumberFormatException){
                        // A power value that cannot be parsed is recorded as -1 rather than being
                        // left at its default.
                        save.power = -1f
                    }

                }
            }
            return save
        }
        return null
    }

    /**
     * Reads a binary sensor, such as a door, leak, contact or smoke sensor, together with its
     * battery.
     */
    override fun getStateSensor(info: MqttMsgInfo): SensorSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = SensorSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status

            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            for (key in logMap.keys) {
                // All four sensor suffixes feed the same active flag. A value containing "ON" sets
                // it true, and the last matching key wins.
                if (key.endsWith("_doorsensor") || key.endsWith("_waterleak") || key.endsWith("_contactsensor") || key.endsWith("_smokesensor")) save.active =
                    logMap[key]!!.contains("ON")
                // The battery level is kept as the raw string, with no parsing or range check.
                if (key.endsWith("_battery")) save.battery = logMap[key]!!
            }
            return save
        }
        return null
    }

    /**
     * Reads a robot vacuum state. It turns the command value into a state code through the command
     * table held by IrobotService.
     */
    override fun getStateIrobot(info: MqttMsgInfo): IrobotSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = IrobotSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status
            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            for (key in logMap.keys) {
                // Every key ending in "cmd" is checked, so if there are several, the last one
                // iterated sets the code.
                if (key.endsWith("cmd")) {
                    // The command table is looked up by the key's value. An unknown value, or
                    // one mapped to null, yields the Unknown state code.
                    val cmd = logMap[key] ?: ""
                    if (IrobotService.mMapCommand.containsKey(cmd)) {
                        save.code = IrobotService.mMapCommand[cmd]
                            ?: DeviceUtils.IrobotState.Unknown.code
                    } else {
                        save.code = DeviceUtils.IrobotState.Unknown.code
                    }
                }
            }
            return save
        }
        return null
    }

    /**
     * Reads a Xiaomi cleaner state. It turns the actions_commands value into a state code through
     * the command table held by XiaomiCleanService.
     */
    override fun getStateXiaomiClean(info: MqttMsgInfo): XiaomiCleanSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = XiaomiCleanSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status
            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            for (key in logMap.keys) {
                // Only keys ending in actions_commands are read. If no such key is present, code
                // keeps its default and is not set to Unknown.
                if (key.endsWith("actions_commands")) {
                    // As with the robot, the lookup uses the key's value. A missing entry or a
                    // null mapping falls back to the Unknown code.
                    val cmd = logMap[key] ?: ""
                    if (XiaomiCleanService.mMapCommand.containsKey(cmd)) {
                        save.code = XiaomiCleanService.mMapCommand[cmd]
                            ?: DeviceUtils.XiaomiCleanState.Unknown.code
                    } else {
                        save.code = DeviceUtils.XiaomiCleanState.Unknown.code
                    }
                }
            }
            return save
        }
        return null
    }

    /**
     * Reads an air purifier. Each key is matched by substring against a fixed set of field names.
     */
    override fun getStatePurifier(info: MqttMsgInfo): AirPurifierSave? {
        val logMap = info.valuesHash
        if (logMap != null && logMap.isNotEmpty()) {
            val save = AirPurifierSave()
            val status = AppUtils.getValueFromKey(logMap, "status") ?: "ONLINE"
            save.disconnect = status != "ONLINE"
            save.statusRealFromMQTT = status
            save.subValueForTypeRefreshAll = AppUtils.getValueFromKey(logMap, "subvalue")
            save.subStatusForTypeOther = AppUtils.getValueFromKey(logMap, "subStatus")
            // Keys are matched by substring, and one key can hit several branches. A "humier" key
            // would also set humi and a "timer" key time without the checks below, and
            // "temperature" sets temp. No parse error is caught in this loop, so a non-numeric or
            // null value ends the call with an exception.
            for (key in logMap.keys) {
                if (key.contains("pwr")) {
                    // Numeric fields stored as int are parsed as float first, so a reading such as
                    // "2.0" becomes 2 instead of failing.
                    save.pwr = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("pm25")) {
                    // pm25, temp, humi and smel keep their fractional part, for example "12.7"
                    // stays 12.7. The int fields truncate instead.
                    save.pm25 = logMap[key]!!.toFloat()
                }
                if (key.contains("temp")) {
                    save.temp = logMap[key]!!.toFloat()
                }
                // The humier exclusion keeps the humidifier setting from overwriting the humidity
                // reading. The humier branch below then takes that key.
                if (key.contains("humi") && !key.contains("humier")) {
                    save.humi = logMap[key]!!.toFloat()
                }
                if (key.contains("smel")) {
                    save.smel = logMap[key]!!.toFloat()
                }
                if (key.contains("lux")) {
                    save.lux = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("aqi")) {
                    save.aqi = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("mode")) {
                    save.mode = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("spd")) {
                    save.spd = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("humier")) {
                    save.humier = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("anion")) {
                    save.anion = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("mute")) {
                    save.mute = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("lock")) {
                    save.lock = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("timer")) {
                    save.timer = logMap[key]!!.toFloat().toInt()
                }
                // The timer exclusion keeps a timer key from also setting time. The timer branch
                // above handles it instead.
                if (key.contains("time") && !key.contains("timer")) {
                    save.time = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("warn")) {
                    save.warn = logMap[key]!!.toFloat().toInt()
                }
                if (key.contains("uv")) {
                    save.uv = logMap[key]!!.toFloat().toInt()
                }
            }
            // Logs the time value that was parsed, after every key has been processed.
            Log.d("Timebbb", save.time.toString())
            return save
        }
        return null
    }
}
