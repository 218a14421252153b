/*
 * Resolves display labels and user-manual file names for devices shown in the device screens.
 * getDeviceTypeName turns a DeviceEntity's type token into a localized label and hands virtual and
 * IR devices to getDeviceTypeIRName, which keys on an extra "ir_type" value instead. Each manual
 * lookup repeats the same language choice: a non-empty "language" preference wins, otherwise the
 * device locale decides, and "vi" selects the VN_ file over the EN_ one. The functions keep no
 * state of their own, so they can be called in any order.
 */
package com.galrelia.smarthome.ui.device.helper

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.util.Locale

/**
 * Log tag shared by the type lookup and the manual-name lookups, so their output can be filtered
 * together.
 */
private const val TAG = "DeviceHelper"

/**
 * Full IR labels that getDeviceTypeIRName accepts as well as the short codes, so both spellings of
 * an "ir_type" value resolve to the same string.
 */
private const val HOME_AUTOMATION = "Home Automation"
private const val LIGHT = "Light"
private const val TELEVISION = "TV"
private const val AIR_CONDITIONER = "Air Conditioner"
private const val AV_RECEIVER = "AV Receiver"
private const val FAN = "Fan"
private const val PROJECTOR = "Projector"
private const val DISC_PLAYER = "Disc Player"
private const val MEDIA_STREAMER = "Media Streamer"
private const val SET_TOPBOX = "Set Top Box"

private const val AIR_CONDITIONER_CODE = "AC"

/**
 * The extension and the top-level function below would both compile to a static
 * isShowTextInitializing(String) in this file's class, so the JVM name is changed to keep their
 * signatures from clashing.
 */
@JvmName("isShowTextInitializingOf")
fun String?.isShowTextInitializing() = isShowTextInitializing(this)

/**
 * Returns true only for the three exact upper-case statuses. Null, lower-case spellings and any
 * other status all give false.
 */
fun isShowTextInitializing(statusRealFromMQTT: String?): Boolean {
    var isShow = false
    if (statusRealFromMQTT != null) {
        if (statusRealFromMQTT == "UNKNOWN"
            || statusRealFromMQTT == "INITIALIZING"
            || statusRealFromMQTT == "UNINITIALIZED"
        ) {
            isShow = true
        }
    }
    return isShow
}

/**
 * Picks the label from the entity's deviceTypeToken. Each branch groups the ThingType values that
 * share one string resource, and a token matching no branch keeps the "--" placeholder.
 */
fun getDeviceTypeName(context: Context, deviceEntity: DeviceEntity): String {
    var deviceTypeName = "--"
    // A null token becomes an empty string so it can still go through the when below.
    val deviceType: String = deviceEntity.deviceTypeToken ?: ""
    Log.d(TAG, "type $deviceType")
    // Matching is exact and case-sensitive on each ThingType's type value. The first branch that
    // lists the token decides the label.
    when (deviceType) {
        ThingType.Environmentsensor.type, ThingType.XiaomiEnviromentSensor.type, ThingType.LumiEnviromentSensor.type, ThingType.SensorEnvironment.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_environment_sensor)
        ThingType.XiaomiDoorSensor.type, ThingType.VinDoorSensor.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_door_sensor)
        ThingType.VinWaterLeak.type, ThingType.XiaomiWaterLeak.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_water_sensor)
        ThingType.MotionSensor.type, ThingType.LumiMotionSensor.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_motion_sensor)
        ThingType.XiaomiLock.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_lock)
        ThingType.SmokeSensor.type, ThingType.XiaomiSmoke.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_smoke)
        ThingType.IrControl.type, ThingType.IrController2.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_ir_sensor)
        ThingType.VinsmartSwitch1.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch1)
        ThingType.VinsmartSwitch2.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch2)
        ThingType.VinsmartSwitch3.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch3)
        ThingType.VinsmartSwitch4.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch4)
        ThingType.VinsmartScene4Old.type, ThingType.VinsmartScene4.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switchscene4)
        ThingType.VinsmartScene1.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switchscene1)
        ThingType.VinsmartScene2.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switchscene2)
        ThingType.VinsmartScene3.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switchscene3)
        ThingType.CurtainSwitch2.type, ThingType.CurtainSwitch2New.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch2_cur_scene)
        ThingType.CurtainSwitch1.type, ThingType.CurtainSwitch1New.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch1_cur_scene)
        ThingType.Camera.type, ThingType.VsmCamera.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_camera)
        ThingType.Gateway.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_gateway)
        ThingType.VinsmartSwitch1OneWire.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch1n)
        ThingType.VinsmartSwitch2OneWire.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_switch2n)
        ThingType.VinsmartRgbController.type, ThingType.LightPhilips.type, ThingType.LightPhilipsZigbee.type, ThingType.Huelight3.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_rgb_light)
        ThingType.Curtain1New.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_curtain_switch1b)
        ThingType.Curtain2Layer.type, ThingType.Curtain2LayerNew.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_curtain_switch2b)
        ThingType.VinSmartDimmer.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_dimmer)
        ThingType.VinsmartSiren.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_siren1)
        ThingType.SmartPlug.type, ThingType.XiaomiPlug.type, ThingType.VsmartPlug.type -> deviceTypeName =
            context.getString(R.string.name_of_device_type_smart_plug)
        ThingType.AirPurifier_BA400.type, ThingType.AirPurifier_PO600.type, ThingType.AirPurifier_PO800.type -> deviceTypeName =
            context.getString(R.string.title_air_purifier)
        // Virtual and IR devices get their label from the "ir_type" entry of
        // configurationGatewayHashMap. A missing map or key yields "", which getDeviceTypeIRName
        // turns into "--".
        ThingType.VirtualDevice.type,ThingType.IrDevice.type -> {
            val deviceTypeIR = deviceEntity.configurationGatewayHashMap?.get("ir_type") ?: ""
            deviceTypeName = getDeviceTypeIRName(context, deviceTypeIR)
        }
    }
    return deviceTypeName
}

/**
 * Accepts either a short code or the full label, so "AR", "AV" and "AV Receiver" all give the AV
 * receiver string. Television is only matched as "TV". Comparison is case-sensitive, so "fan" or
 * "tv" falls through to "--".
 */
fun getDeviceTypeIRName(context: Context, irType: String): String {
    return when (irType) {
        "MS", "$MEDIA_STREAMER" -> {
            context.getString(R.string.name_of_device_type_ir_media_streamer)
        }
        "DP", "$DISC_PLAYER" -> {
            context.getString(R.string.name_of_device_type_ir_disc_player)
        }
        "STB", "$SET_TOPBOX" -> {
            context.getString(R.string.name_of_device_type_ir_set_topbox)
        }
        "$HOME_AUTOMATION" -> {
            context.getString(R.string.name_of_device_type_ir_home_automation)
        }
        "AC", "$AIR_CONDITIONER" -> {
            context.getString(R.string.name_of_device_type_ir_aircondition)
        }
        "AR", "AV", "$AV_RECEIVER" -> {
            context.getString(R.string.name_of_device_type_ir_av_receiver)
        }
        "FAN", "$FAN" -> {
            context.getString(R.string.name_of_device_type_ir_fan)
        }
        "PROJ", "$PROJECTOR" -> {
            context.getString(R.string.name_of_device_type_ir_projector)
        }
        "LIGHT", "$LIGHT" -> {
            context.getString(R.string.name_of_device_type_ir_light)
        }
        "TV" -> {
            context.getString(R.string.name_of_device_type_ir_television)
        }
        else -> "--"
    }
}

/**
 * Example: a saved "en" on a phone set to Vietnamese gives English files, while an empty saved
 * value on a "vi" locale gives Vietnamese files.
 */
fun getFileUserManualOfGateway(context: Context, typeConnect: String): String {
    var fileName = ""
    var isVNDefault = false
    // An empty value here means no language was chosen in the app, so the locale check below is
    // used instead.
    val currentLang = PreferencesUtiles.getSpString(context, "language", "")
    if (TextUtils.isEmpty(currentLang)) {
        val locale = Locale.getDefault()
        if ("vi" == locale.language) {
            isVNDefault = true
        }
    } else {
        isVNDefault = "vi" == currentLang
    }
    // Any typeConnect other than the Ethernet type, including unknown values, selects the Wi-Fi
    // manual.
    if (typeConnect == TypeConnectGateway.CONNECT_ETHERNET.type) {
        fileName = if (isVNDefault) "VN_Gateway_Eth" else "EN_Gateway_Eth"
    } else {
        fileName = if (isVNDefault) "VN_Gateway_Wifi" else "EN_Gateway_wifi"
    }
    return fileName
}

/**
 * Compares thingName against each ThingType's name, not its type value as getDeviceTypeName does.
 * Branches that assign nothing, and names matching no branch, return "".
 */
fun getFileUserManualWithThingName(context: Context, thingName: String): String {
    var fileName = ""
    var isVNDefault = false
    val currentLang = PreferencesUtiles.getSpString(context, "language", "")
    if (TextUtils.isEmpty(currentLang)) {
        val locale = Locale.getDefault()
        if ("vi" == locale.language) {
            isVNDefault = true
        }
    } else {
        isVNDefault = "vi" == currentLang
    }
    // Ordered if/else chain: the first matching name sets the file, and later branches are not
    // checked.
    if (thingName == ThingType.VinDoorSensor.name) {
        fileName = if (isVNDefault) "VN_Door" else "EN_Door"
    } else if (thingName == ThingType.VinWaterLeak.name) {
        // no user manual for this device
    } else if (thingName == ThingType.MotionSensor.name) {
        fileName = if (isVNDefault) "VN_PIR" else "EN_PIR"
    } else if (thingName == ThingType.SensorEnvironment.name) {

    } else if (thingName == ThingType.SmokeSensor.name) {

    } else if (thingName == ThingType.VsmartPlug.name) {

    }else if (thingName == ThingType.SmartPlug.name) {
        fileName = if (isVNDefault) "VN_Smartplug" else "EN_Smartplug"
    } else if (thingName == ThingType.VinSmartDimmer.name) {
        fileName = if (isVNDefault) "VN_Dimmer" else "EN_Dimmer"
    } else if (thingName == ThingType.Curtain1.name || thingName == ThingType.Curtain1New.name
        || thingName == ThingType.Curtain2Layer.name || thingName == ThingType.Curtain2LayerNew.name
    ) {
        fileName = if (isVNDefault) "VN_CurtainController" else "EN_CurtainController"
    } else if (thingName == ThingType.CurtainSwitch2.name || thingName == ThingType.CurtainSwitch2New.name
        || thingName == ThingType.CurtainSwitch1.name || thingName == ThingType.CurtainSwitch1New.name
    ) {
        fileName = if (isVNDefault) "VN_Switch" else "EN_Switch"
    } else if (thingName == ThingType.VsmCamera.name) {
        fileName = if (isVNDefault) "VN_Camera_Android" else "EN_Camera_Android"
    } else if (thingName == ThingType.IrController2.name) {
        fileName = if (isVNDefault) "VN_IR" else "EN_IR"
    } else if (thingName == ThingType.VinsmartRgbController.name) {
        fileName = if (isVNDefault) "VN_RGB" else "EN_RGB"
    } else if (thingName == ThingType.VinsmartSwitch1.name || thingName == ThingType.VinsmartSwitch2.name
        || thingName == ThingType.VinsmartSwitch3.name || thingName == ThingType.VinsmartSwitch4.name
        || thingName == ThingType.VinsmartScene4Old.name || thingName == ThingType.VinsmartScene4.name
        || thingName == ThingType.VinsmartScene1.name || thingName == ThingType.VinsmartScene2.name
        || thingName == ThingType.VinsmartScene3.name || thingName == ThingType.VinsmartSwitch1OneWire.name
        || thingName == ThingType.VinsmartSwitch2OneWire.name
    ) {
        fileName = if (isVNDefault) "VN_Switch" else "EN_Switch"
    }

    // Logs the chosen name even when it is empty, so a device with no manual shows up in the log.
    Log.i(TAG, "getFileUserManualWithThingName $thingName; fileName:$fileName")
    return fileName
}

/**
 * Looks up the manual by the device-type string the gateway reports, for example "HS-SEOC00ZB-VNM"
 * gives VN_PIR or EN_PIR. The strings must match exactly, and any value not listed returns "".
 */
fun getFileUserManualWithDeviceTypeInGateway(context: Context, deviceType: String): String {
    var fileName = ""
    var isVNDefault = false
    val currentLang = PreferencesUtiles.getSpString(context, "language", "")
    if (TextUtils.isEmpty(currentLang)) {
        val locale = Locale.getDefault()
        if ("vi" == locale.language) {
            isVNDefault = true
        }
    } else {
        isVNDefault = "vi" == currentLang
    }
    // Several model strings share one file. For example, the fourteen switch strings below all
    // resolve to VN_Switch or EN_Switch.
    when (deviceType) {
        "HS-SEOC00ZB-VNM" -> {
            fileName = if (isVNDefault) "VN_PIR" else "EN_PIR"
        }
        "HS-SEDR00ZB-VNM" -> {
            fileName = if (isVNDefault) "VN_Door" else "EN_Door"
        }
        "_PL_" -> {
            fileName = if (isVNDefault) "VN_Smartplug" else "EN_Smartplug"
        }
        "HS-SWDI00ZB-VNM" -> {
            fileName = if (isVNDefault) "VN_Dimmer" else "EN_Dimmer"
        }
        "HS-CLC200ZB-VNM", "HS-SWB100ZB-VNM", "HS-CLC100ZB-VNM", "HS-SWB200ZB-VNM" -> {
            fileName = if (isVNDefault) "VN_CurtainController" else "EN_CurtainController"
        }
        "HS-SWL300ZB-VNM", "HS-SRW200ZB-VNM", "HS-SWC100ZB-VNM", "HS-SWS200ZB-VNM",
        "HS-SWS400ZB-VNM", "HS-SWN200ZB-VNM", "HS-SWL200ZB-VNM", "HS-SRW100ZB-VNM",
        "HS-SWS100ZB-VNM", "HS-SWL400ZB-VNM", "HS-SWS300ZB-VNM", "HS-SWN100ZB-VNM",
        "HS-SWC200ZB-VNM", "HS-SWL100ZB-VNM" -> {
            fileName = if (isVNDefault) "VN_Switch" else "EN_Switch"
        }
        "vsm_camera" -> {
            fileName = if (isVNDefault) "VN_Camera_Android" else "EN_Camera_Android"
        }
        "_IR_" -> {
            fileName = if (isVNDefault) "VN_IR" else "EN_IR"
        }
        "HS-CLRG00ZB-VNM" -> {
            fileName = if (isVNDefault) "VN_RGB" else "EN_RGB"
        }
        "_EN_" -> {
            fileName = if (isVNDefault) "VN_ES" else "EN_ES"
        }
    }
    Log.i(TAG, "getFileUserManualWithDeviceTypeInGateway:$deviceType; fileName:$fileName")
    return fileName
}

/**
 * Has no device input. It resolves the language the same way as the other manual lookups and
 * always returns one of the two replace-device file names.
 */
fun getNameFileUserManualOfReplaceDevice(context: Context): String {
    var fileName = ""
    var isVNDefault = false
    val currentLang = PreferencesUtiles.getSpString(context, "language", "")
    if (TextUtils.isEmpty(currentLang)) {
        val locale = Locale.getDefault()
        if ("vi" == locale.language) {
            isVNDefault = true
        }
    } else {
        isVNDefault = "vi" == currentLang
    }
    fileName = if (isVNDefault) "VN_Replacedevice" else "EN_Replacedevice"
    return fileName
}
