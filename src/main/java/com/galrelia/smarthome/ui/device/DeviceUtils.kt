package com.galrelia.smarthome.ui.device

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DisconnectMessage
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.user.MqttUserData
import com.galrelia.smarthome.service.model.user.RoleModel
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.ui.chart.BrightnessChartFragment
import com.galrelia.smarthome.ui.device.airpurifier.AirPurifierFragment
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.ui.device.control.ir.DeviceIrChooseFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerFragment
import com.galrelia.smarthome.ui.device.door.SensorDetailFragment
import com.galrelia.smarthome.ui.device.gateway.GatewayDetailFragment
import com.galrelia.smarthome.ui.device.helper.getDeviceTypeName
import com.galrelia.smarthome.ui.device.helper.isShowTextInitializing
import com.galrelia.smarthome.ui.device.ir.airconditioner.IrAirConditionerFragment
import com.galrelia.smarthome.ui.device.ir.airconditioner.SmartAirConditionerFragment
import com.galrelia.smarthome.ui.device.ir.fan.IrFanFragment
import com.galrelia.smarthome.ui.device.ir.television.IrTelevisionFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment
import com.galrelia.smarthome.ui.device.lamp.LampFragment
import com.galrelia.smarthome.ui.device.other.IrobotFragment
import com.galrelia.smarthome.ui.device.other.XiaomiCleanRobotFragment
import com.galrelia.smarthome.ui.device.sensor.SensorBaseFragment
import com.galrelia.smarthome.ui.device.template.GoogleHomeFragment
import com.galrelia.smarthome.ui.device.template.IrTemplateBasicFragment
import com.galrelia.smarthome.ui.device.template.IrTemplateFragment
import com.galrelia.smarthome.ui.device.template.SirenTemplateFragment
import com.galrelia.smarthome.ui.device.template.ValveGeekFragment
import com.galrelia.smarthome.ui.device.template.VirtualTemplateFragment
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiGenericFragment
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugFragment
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment
import com.galrelia.smarthome.ui.device.vinswitch.SwitchDetailFragment
import com.galrelia.smarthome.ui.device.vinswitch.curtain.SwitchCurtainFragment
import com.galrelia.smarthome.ui.device.vinswitch.scene.SwitchSceneFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import com.google.gson.Gson
import com.thekhaeng.pushdownanim.PushDownAnim
import java.lang.ref.WeakReference
import java.text.Collator
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.random.Random
import org.json.JSONObject

/**
 * A Kotlin object has a single instance, so newCameraFragment and mGson are shared by every caller
 * on every thread, and nothing here locks around them.
 */
object DeviceUtils {
    /**
     * Held weakly so this object never keeps a camera screen alive by itself. onItemDeviceClick
     * reuses the screen while something else still references it and otherwise builds a new one.
     */
    private var newCameraFragment: WeakReference<NewCameraFragment>? = null

    /**
     * These are the results of getStateDimmer and getStateRgb. The same texts "active", "off" and
     * "deleting" are also written out as literals in the status checks of the icon methods and in
     * getDeviceAddValid, so changing a value here does not change those checks.
     */
    const val DEVICE_NO_CHANGE = "no_change"
    const val DEVICE_ACTIVE = "active"
    const val DEVICE_OFF = "off"
    const val DEVICE_DELETING = "deleting"
    const val DEVICE_ALERT = "DeviceAlert"
    const val CREATE_RULE = "create"
    const val DELETE_RULE = "delete"
    const val DELETE_FAILED = "DELETE_FAILED"
    const val STATUS_DELETING = "DELETING"
    const val DIMMER_NAME = "dimmer"
    const val CONTROL_SWITCH_VALUE_OFF = 0
    const val DOOR_NAME = "_doorsensor"
    const val TAMPER = "tamper"
    const val RGB_NAME = "rgb"
    const val GOOGLE_HOME_NAME = "chromecast"
    const val BATTERY = "_battery"
    const val RULE_DISABLE = "DISABLED"
    const val RULE_HANDLER_INITIALIZING_ERROR = "HANDLER_INITIALIZING_ERROR"
    const val DEVICE_DISCONNECT = "OFFLINE"
    const val DEVICE_SCENE_FAILED = "FAILED"
    const val DEVICE_SCENE_PENDING = "PENDING"
    const val DEVICE_SMALL_SCREEN = 5.5
    const val DEVICE_TABLET_SMALL_SCREEN = 9.9

    /**
     * These must equal the literals that getTypeMeasureOrState returns. isDeviceActive matches its
     * result against these two constants, so a mismatch would send every message to the false
     * branch.
     */
    const val DEVICE_MEASUREMENT = "DeviceMeasurement"
    const val REGISTER_DEVICE = "RegisterDevice"

    // constant refresh topic
    const val PAYLOAD_UPDATE = "update_item"
    /**
     * REFRESH_DEVICE equals the "refresh" text that getTypeMeasureOrState returns for empty or
     * refresh messages. isDeviceActive has no branch for it and answers false.
     */
    const val REFRESH_DEVICE = "refresh"
    const val REFRESH_ALL = "refresh_all"

    const val TYPE_REFRESH_ALL = "RefreshAllResult"

    private var mGson: Gson = Gson()

    // check device is active
    @JvmOverloads
    fun isDeviceActive(data: Any?, hasGateway: Boolean = true): Boolean? {
        // Answers true, false, or null when the state cannot be decided. A null message is false.
        // The message kind decides the rule: a registration is active only when its status is
        // ONLINE, a measurement is read item by item as below, and a refresh or any other kind
        // gives false.
        if (data == null) return false

        // This cast is unchecked, so any non-null argument that is not an MqttMsgInfo throws
        // ClassCastException here.
        val info = data as MqttMsgInfo
        val type = getTypeMeasureOrState(info)
        val hashData = info.valuesHash
        // getTypeMeasureOrState classifies the message from eventType and status in the same map
        // before any item is inspected.
        when (type) {
            DEVICE_MEASUREMENT -> {
                // Without a gateway, the first entry whose key ends in power or value decides, so
                // the result follows the iteration order of valuesHash. Example: {"lamp_power":
                // "ON"} gives true, while {"lamp_power": "on"} gives false because the comparison
                // is exact.
                if (!hasGateway) {
                    // without a gateway the power state is read from the "power" or "value" item
                    for (entry in hashData.entries) {
                        val key = entry.key
                        val v = entry.value
                        if (key.endsWith("power")) {
                            return v == "ON"
                        } else if (key.endsWith("value")) {
                            // A value item holds JSON of the form {"values":{"power":"ON"}}. A
                            // power text containing ON anywhere counts as on. A missing key or
                            // malformed JSON throws, the exception is swallowed, and the break
                            // below makes the answer null.
                            try {
                                val json = JSONObject(v).getJSONObject("values")
                                val state = json.getString("power")
                                return if (state != null) state.contains("ON") else null
                            } catch (ignored: Exception) {
                            }
                            break
                        }
                    }
                    // Reached when no key ends in power or value, or when the value item could not
                    // be parsed.
                    return null
                }
                // With a gateway, an empty or missing itemState means nothing can be decided, so
                // the answer is null before any item is examined.
                val value = AppUtils.getValueFromKey(hashData, "itemState") ?: ""
                if (value.isEmpty()) return null
                // For each entry, the first matching rule wins, in map iteration order. Example:
                // itemState ON with a key ending in _mute gives false. A key ending in ircommand
                // with value "POWER OFF" gives false. A key ending in pwr is on only for the exact
                // text 1.0, so the text 1 counts as off.
                for (item in hashData) {
                    val key: String = item.key
                    val v = item.value
                    // a mute item reports the inverse of the power state
                    if (key.endsWith("_mute")) {
                        // When itemState is neither ON nor OFF, a mute key decides nothing and the
                        // loop moves on to the next entry.
                        if (value == "ON") return false
                        if (value == "OFF") return true
                    }
                    // IR command item
                    if (key.endsWith("ircommand")) {
                        return !v.contains("OFF")
                    }
                    // power item reported as a number
                    if (key.endsWith("pwr")) return v.equals("1.0")
                }
                // check value = ON/OFF
                return if (value == "ON") true else if (value == "OFF") false else null
            }

            // A message with a non-empty status is a registration. Only the exact status ONLINE
            // counts as active; OFFLINE or any other text is false.
            REGISTER_DEVICE -> {
                val status = AppUtils.getValueFromKey(hashData, "status") ?: ""
                return status == "ONLINE"
            }

            else -> return false
        }
    }

    /**
     * Scans the measurement items for a key that contains dimmer (matched case-insensitively)
     * together with _switch (matched case-sensitively). A value containing ON maps to
     * DEVICE_ACTIVE and one containing OFF maps to DEVICE_OFF. Non-measurement messages and
     * messages without such a key give DEVICE_NO_CHANGE. A message whose valuesHash is null gives
     * the empty string instead, which matches none of the three constants.
     */
    fun getStateDimmer(info: MqttMsgInfo?): String {
        if (info == null) return DEVICE_NO_CHANGE
        val type = getTypeMeasureOrState(info)
        val dataHash = info.valuesHash ?: return ""
        AppUtils.getValueFromKey(dataHash, "itemState")

        if (DEVICE_MEASUREMENT == type) {
            for ((key, reportValue) in dataHash) {
                val valueLowerCase = key.lowercase(Locale.getDefault())
                // Example: "Dimmer_1_switch" lowercases to a text containing dimmer and keeps
                // _switch, so it matches. "dimmer_1_SWITCH" does not match, because _switch is
                // tested on the original key.
                if (valueLowerCase.contains(DIMMER_NAME) && key.contains("_switch")) {
                    if (reportValue.contains("ON")) return DEVICE_ACTIVE
                    if (reportValue.contains("OFF")) return DEVICE_OFF
                }
            }
        }
        return DEVICE_NO_CHANGE
    }

    /**
     * Uses the same rules and return values as getStateDimmer, with rgb taking the place of dimmer
     * in the key test.
     */
    fun getStateRgb(info: MqttMsgInfo?): String {
        if (info == null) return DEVICE_NO_CHANGE
        val type = getTypeMeasureOrState(info)
        val dataHash = info.valuesHash ?: return ""
        AppUtils.getValueFromKey(dataHash, "itemState")

        if (DEVICE_MEASUREMENT == type) {
            for ((key, reportValue) in dataHash) {
                val valueLowerCase = key.lowercase(Locale.getDefault())
                if (valueLowerCase.contains(RGB_NAME) && key.contains("_switch")) {
                    if (reportValue.contains("ON")) return DEVICE_ACTIVE
                    if (reportValue.contains("OFF")) return DEVICE_OFF
                }
            }
        }
        return DEVICE_NO_CHANGE
    }


    /**
     * Builds the command that switches a device off, chosen by its type token. Only IR devices,
     * the two light types, the RGB controller, the one-layer curtains, virtual devices and
     * VinsmartSwitch1 get commandValues set here; for any other token the command comes back as
     * constructed. The checks are separate ifs rather than else-ifs, so a later match would
     * overwrite an earlier one.
     */
    fun createInitCommand(device: DeviceEntity): Command {
        val deviceTypeToken = device.deviceTypeToken ?: ""
        val command = Command("", "", null)
        // IR devices choose the off text by ir_type. AC and Air Conditioner get OFF; TV, every
        // other ir_type and a missing ir_type get POWER OFF.
        if (deviceTypeToken == ThingType.IrDevice.type) {
            val irType = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "ir_type")
            if (irType != null) {
                when (irType) {
                    "TV" -> {
                        command.commandValues = CommandValues("", "POWER OFF", "")
                    }
                    "Air Conditioner", "AC" -> {
                        command.commandValues = CommandValues("", "OFF", "")
                    }
                    else -> {
                        command.commandValues = CommandValues("", "POWER OFF", "")
                    }
                }
            } else command.commandValues = CommandValues("", "POWER OFF", "")
        }
        // The light types and the RGB controller get OFF with null as the third argument, whereas
        // the other types use the empty string there.
        if (deviceTypeToken == ThingType.LightPhilipsZigbee.type || deviceTypeToken == ThingType.LightPhilips.type) {
            command.commandValues = CommandValues("", "OFF", null)
        }
        if (deviceTypeToken == ThingType.VinsmartRgbController.type) {
            command.commandValues = CommandValues("", "OFF", null)
        }
        // Curtains get the text 0 instead of an OFF text.
        if (deviceTypeToken == ThingType.Curtain1.type || deviceTypeToken == ThingType.Curtain1New.type) {
            command.commandValues = CommandValues("", "0", "")
        }
        if (deviceTypeToken == ThingType.VirtualDevice.type) {
            command.commandValues = CommandValues("", "OFF", "")
        }
        if (deviceTypeToken == ThingType.VinsmartSwitch1.type) {
            command.commandValues = CommandValues("", "OFF", "")
        }
        return command
    }

    /**
     * Returns only the URL and touches no view. "2D" and "1D" choose their own lookups; every
     * other value, "3D" included, uses the 3D lookup. The result may be null or empty when no type
     * matches.
     */
    fun getRealIconUrl(
        deviceIconType: String,
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        return when (deviceIconType) {
            "2D" -> getRealIconUrl2D(device, listDeviceType, iconDeviceTypes)
            "1D" -> getRealIconUrl1D(device, listDeviceType, iconDeviceTypes)
            else -> getRealIconUrl3D(device, listDeviceType, iconDeviceTypes)
        }
    }

    /**
     * Draws the device icon into deviceAva. The style text chooses the renderer. Unlike
     * getRealIconUrl, an unrecognised style falls back to 2D here. The 1D renderer takes no
     * isActive flag and reads the device status instead.
     */
    @JvmOverloads
    fun displayDeviceIcon(
        deviceIconType: String,
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView,
        isActive: Boolean = true,
        w: Int = DIMENS_IMAGE,
        h: Int = DIMENS_IMAGE
    ) {
        when (deviceIconType) {
            "3D" -> displayDeviceIcon3D(device, listDeviceType, iconDeviceTypes, deviceAva, isActive, w, h)
            "1D" -> displayDeviceIcon1D(device, listDeviceType, iconDeviceTypes, deviceAva)
            else -> displayDeviceIcon2D(device, listDeviceType, iconDeviceTypes, deviceAva, isActive, w, h)
        }
    }

    // the background view is only shown for 1D icons
    @JvmOverloads
    fun displayDeviceIcon(
        deviceIconType: String,
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceBg: ImageView?,
        deviceAva: SimpleDraweeView,
        isActive: Boolean = true,
        w: Int = DIMENS_IMAGE,
        h: Int = DIMENS_IMAGE
    ) {
        // Uses the same dispatch as the overload above and also sets the background view: visible
        // only for 1D, invisible otherwise. View.INVISIBLE keeps the view's layout space, so the
        // layout does not shift between styles.
        when (deviceIconType) {
            "3D" -> {
                displayDeviceIcon3D(device, listDeviceType, iconDeviceTypes, deviceAva, isActive, w, h)
                deviceBg?.visibility = View.INVISIBLE
            }
            "1D" -> {
                displayDeviceIcon1D(device, listDeviceType, iconDeviceTypes, deviceAva)
                deviceBg?.visibility = View.VISIBLE
            }
            else -> {
                displayDeviceIcon2D(device, listDeviceType, iconDeviceTypes, deviceAva, isActive, w, h)
                deviceBg?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Picks an on/off icon URL and shows it, or shows a bundled default. IR and virtual devices
     * take the imageUrl of the matching infrared type. Other devices use their deviceType's
     * iconOnOff, falling back to its imageUrl; when deviceType is null they use the iconOnOff of
     * the IconDeviceType with the same token.
     */
    fun displayDeviceIconOnOff(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?
    ) {
        var iconResult: String?
        val deviceType = device?.deviceTypeToken
        val deviceStatus = device?.status ?: ""
        val irType = device?.configurationGatewayClass?.ir_type
        // The infrared branch needs a non-empty ir_type and a non-empty infrared list. Without
        // either, an IR device falls through to the deviceType lookups below.
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            iconResult = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.imageUrl
        } else {
            // The device's own deviceType takes priority. The IconDeviceType list is consulted
            // only when the device has no deviceType object.
            if (device.deviceType == null) {
                // get from list IconDeviceType
                iconResult = if (iconDeviceTypes.isNullOrEmpty()) {
                    ""
                } else {
                    iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }?.iconOnOff
                }
            } else {
                // get from list DeviceType
                iconResult = device.deviceType?.let {
                    if (!TextUtils.isEmpty(it.iconOnOff)) {
                        device.deviceType?.iconOnOff
                    } else {
                        // nếu iconOnOff k có dữ liệu thì lấy ảnh thường
                        device.deviceType?.imageUrl
                    }
                }
            }
        }
        // An empty result, whether from no match or from an empty URL, shows default_device_off
        // when the status is exactly off, and default_device for any other status, including null.
        if (TextUtils.isEmpty(iconResult)) {
            // default image
            if (deviceStatus == "off") {
                deviceAva?.setActualImageResource(R.drawable.default_device_off)
            } else {
                deviceAva?.setActualImageResource(R.drawable.default_device)
            }
        } else {
            deviceAva?.setImageURI(iconResult)
        }
    }

    /**
     * Follows the same lookup order as displayDeviceIconOnOff but always uses the plain imageUrl,
     * and shows a single default drawable whatever the status.
     */
    @JvmOverloads
    fun displayDeviceImage(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>? = null,
        deviceAva: SimpleDraweeView?,
        w: Int = DIMENS_IMAGE,
        h: Int = DIMENS_IMAGE
    ) {
        var iconResult: String?
        val deviceType = device?.deviceTypeToken
        val irType = device?.configurationGatewayClass?.ir_type
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            iconResult = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.imageUrl
        } else {
            if (device?.deviceType == null) {
                val iconDeviceType = if (iconDeviceTypes.isNullOrEmpty()) null else iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }
                iconResult = iconDeviceType?.imageUrl ?: ""
            } else {
                // get from list DeviceType
                iconResult = device.deviceType?.imageUrl
            }
        }
        if (TextUtils.isEmpty(iconResult)) {
            // default image
            deviceAva?.setActualImageResource(R.drawable.default_device)
        } else {
            deviceAva?.setImageURI(iconResult)
        }
    }

    /**
     * Shows an image that depends on status. When status is exactly off, every source supplies its
     * iconOnOff field; otherwise it supplies imageUrl. The default drawable is chosen the same
     * way.
     */
    @JvmOverloads
    fun displayDeviceImageOnOff(
            device: DeviceEntity,
            listDeviceType: List<InfraredDeviceType>?,
            iconDeviceTypes: List<IconDeviceType>? = null,
            deviceAva: SimpleDraweeView?,
            w: Int = DIMENS_IMAGE,
            h: Int = DIMENS_IMAGE
    ) {
        var iconResult: String?
        val deviceType = device?.deviceTypeToken
        val irType = device?.configurationGatewayClass?.ir_type ?: ""
        val isDeviceOff = device?.status == "off"
        // For IR and virtual devices, a missing infrared match gives null and so the default
        // drawable. Neither this branch nor the IconDeviceType branch falls back to imageUrl when
        // iconOnOff is empty.
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            val irDeviceType = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
            iconResult = if(irDeviceType == null) {
                null
            } else {
                if (isDeviceOff) {
                    irDeviceType?.iconOnOff
                } else {
                    irDeviceType?.imageUrl

                }
            }
        } else {
            if (device?.deviceType == null) {
                val iconDeviceType = if (iconDeviceTypes.isNullOrEmpty()){
                    null
                } else {
                    iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }
                }
                iconResult = if (iconDeviceType == null){
                    ""
                } else {
                    if (isDeviceOff) {
                        iconDeviceType?.iconOnOff
                    } else {
                        iconDeviceType?.imageUrl
                    }
                }
            } else {
                // get from list DeviceType
                val deviceTypeReal = device.deviceType
                iconResult =
                    if (isDeviceOff) deviceTypeReal?.iconOnOff else deviceTypeReal?.imageUrl
                // Only the device's own deviceType falls back to imageUrl. Example: an off device
                // whose type has an empty iconOnOff and an imageUrl of a.png shows a.png.
                if (TextUtils.isEmpty(iconResult)) {
                    iconResult = deviceTypeReal?.imageUrl
                }
            }
        }
        // default_device_off appears only for off devices, so an off device without any URL still
        // looks off.
        if (TextUtils.isEmpty(iconResult)) {
            // default image
            if (isDeviceOff) {
                deviceAva?.setActualImageResource(R.drawable.default_device_off)
            } else {
                deviceAva?.setActualImageResource(R.drawable.default_device)
            }
        } else {
            deviceAva?.setImageURI(iconResult)
        }
    }

    /**
     * Resolves the 1D icon URL. device must not be null: the !! below throws NullPointerException,
     * and unlike the 2D and 3D lookups nothing here catches it. IR and virtual devices take icon1D
     * from the infrared match with no fallback. IconDeviceType matches give icon1D or the empty
     * string. The device's own deviceType gives icon1D, or imageUrl when icon1D is empty.
     */
    private fun getRealIconUrl1D(
        device: DeviceEntity?,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        var mainImageUrl: String?
        val deviceType = device?.deviceTypeToken
        val irType = device!!.configurationGatewayClass?.ir_type
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            val irDeviceType =
                listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
            mainImageUrl = irDeviceType?.icon1D
        } else {
            if (device?.deviceType == null) {
                // get from list IconDeviceType
                mainImageUrl =
                    if (iconDeviceTypes.isNullOrEmpty()) "" else iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }.let { if (it == null) "" else it.icon1D }
            } else {
                // get from list DeviceType
                mainImageUrl = device.deviceType?.let {
                    if (!TextUtils.isEmpty(it.icon1D)) {
                        device.deviceType?.icon1D
                    } else {
                        // nếu icon1D k có dữ liệu thì lấy ảnh thường
                        device.deviceType?.imageUrl
                    }
                }

            }
        }
        return mainImageUrl
    }

    /**
     * Resolves the 2D on-state URL. Any exception, including the NullPointerException from a null
     * device, is logged, and the method returns whatever value was assigned so far. That value
     * starts as the empty string.
     */
    private fun getRealIconUrl2D(
        device: DeviceEntity?,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        var mainImageUrl: String? = ""
        try {
            val deviceType = device?.deviceTypeToken
            val irType = device!!.configurationGatewayClass?.ir_type
            if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
                val irDeviceType =
                    listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
                mainImageUrl = irDeviceType?.icon2DOn
            } else {
                if (device?.deviceType == null) {
                    // get from list IconDeviceType
                    if (iconDeviceTypes.isNullOrEmpty())
                        // An empty IconDeviceType list, or no entry with the same token, returns
                        // the empty string at once rather than null.
                        return ""
                    mainImageUrl =
                        (iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }
                            ?: return "").icon2DOn
                } else {
                    // get from list DeviceType
                    mainImageUrl = device.deviceType?.icon2DOn
                }
            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
        return mainImageUrl
    }

    /**
     * Default width and height for the w and h parameters of the display methods.
     */
    const val DIMENS_IMAGE = 120

    /**
     * The 3D counterpart of getRealIconUrl2D, which reads icon3DOn from the infrared match, the
     * IconDeviceType match or the device's own deviceType. A missing list or IconDeviceType match
     * gives the empty string. A missing infrared match gives null. An exception is logged and
     * gives the empty string.
     */
    private fun getRealIconUrl3D(
        device: DeviceEntity,
        listDeviceType:  List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        try {
            val deviceTypeToken = device.deviceTypeToken

            val irType = device.configurationGatewayClass?.ir_type
            // Infrared and virtual devices take their icon from the matching infrared type
            if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
                return listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.icon3DOn
            } else {
                if (device.deviceType == null) {
                    if (iconDeviceTypes.isNullOrEmpty()) return ""

                    return (iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken } ?: return "").icon3DOn
                } else {
                    return device.deviceType?.icon3DOn
                }
            }

        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
        return ""
    }

    /**
     * Draws the 1D icon. On/off comes from device.status, not from a flag. If the URL is empty,
     * status off shows default_device_off and any other status shows default_device. If the URL is
     * not a valid png, status active gets the primary colour filter and any other status gets the
     * gray one.
     */
    private fun displayDeviceIcon1D(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?
    ) {
        val deviceTypeToken = device.deviceTypeToken
        val deviceTypeStatus = device.status ?: ""
        var typeIconUrl = ""
        val irType = device.configurationGatewayClass?.ir_type
        if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
            typeIconUrl = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.icon1D ?: ""
        } else {
            if (device.deviceType == null) {
                // The first matching IconDeviceType is looked up twice, once to test it and once
                // to read it. Both calls return the same entry.
                if (!iconDeviceTypes.isNullOrEmpty()) {
                    if (iconDeviceTypes.firstOrNull {
                        deviceTypeToken == it.deviceTypeToken
                    } != null) {
                        typeIconUrl = iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon1D ?: ""
                    }
                }
            } else {
                val deviceType = device.deviceType
                // The device's own type gives icon1D, or imageUrl when icon1D is empty. A null on
                // either side becomes the empty string, so the emptiness test below covers it.
                typeIconUrl = if (!TextUtils.isEmpty(device.deviceType?.icon1D)) deviceType?.icon1D ?: "" else deviceType?.imageUrl ?: ""
            }
        }

        if (TextUtils.isEmpty(typeIconUrl)) {
            deviceAva?.setActualImageResource(
                if (deviceTypeStatus == "off")
                    R.drawable.default_device_off
                else
                    R.drawable.default_device
            )
        } else {
            // isValidImage is true only for URLs that contain .png and no space. Any other URL is
            // still loaded but also gets a colour filter through setColorFilterSrcTop. Example:
            // a.svg is loaded and filtered, while a.png is loaded untouched.
            val isValidUrl = isValidImage(typeIconUrl)
            deviceAva?.setImageURI(typeIconUrl)
            if (!isValidUrl) {
                deviceAva?.setColorFilterSrcTop(
                    if (deviceTypeStatus == "active") R.color.colorPrimary
                    else R.color.icon_device_gray
                )
            }
        }
    }

    /**
     * Draws the 2D icon, choosing icon2DOn or icon2DOff by isActive at every source. A missing URL
     * shows default_device when active and default_device_off when not. Any exception is logged,
     * and the view keeps whatever it showed before.
     */
    private fun displayDeviceIcon2D(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?,
        isActive: Boolean = true,
        w: Int = DIMENS_IMAGE,
        h: Int = DIMENS_IMAGE
    ) {
        try {
            var typeIconUrl = ""
            val deviceTypeToken = device.deviceTypeToken
            val irType = device.configurationGatewayClass?.ir_type
            if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
                val item = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
                // A missing infrared match or a null field becomes the empty string, which leads
                // to the default drawable below.
                typeIconUrl = (if (isActive) item?.icon2DOn else item?.icon2DOff) ?: ""
            } else {
                if (device.deviceType == null) {
                    if (!iconDeviceTypes.isNullOrEmpty()) {
                        if (iconDeviceTypes.firstOrNull {
                            deviceTypeToken == it.deviceTypeToken
                        } != null) {
                            typeIconUrl = (if (isActive) iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon2DOn else iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon2DOff) ?: ""
                        }
                    }

                } else {
                    typeIconUrl = (if (isActive) device.deviceType?.icon2DOn else device.deviceType?.icon2DOff) ?: ""

                }
            }
            // Emptiness alone picks the bundled drawable; a non-empty URL that fails to load is
            // not detected here.
            if (TextUtils.isEmpty(typeIconUrl)) {
                if (isActive) {
                    deviceAva?.setActualImageResource(R.drawable.default_device)
                } else {
                    deviceAva?.setActualImageResource(R.drawable.default_device_off)
                }
            } else {
                val isValidUrl = isValidImage(typeIconUrl)
                deviceAva?.setImageURI(typeIconUrl)
                if (!isValidUrl) {
                    deviceAva?.setColorFilterSrcTop(
                        if (isActive) R.color.colorPrimary else R.color.icon_device_gray
                    )
                }
            }
        }catch (e: Exception){
            LogUtils.e(e.message)
        }
    }

    /**
     * Works like displayDeviceIcon2D but reads the 3D fields icon3DOn and icon3DOff.
     */
    private fun displayDeviceIcon3D(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?,
        isActive: Boolean = true,
        w: Int = DIMENS_IMAGE,
        h: Int = DIMENS_IMAGE
    ) {
        try {
            var typeIconUrl = ""
            val deviceTypeToken = device.deviceTypeToken
            val irType = device.configurationGatewayClass?.ir_type
            if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
                val item = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
                typeIconUrl = (if (isActive) item?.icon3DOn else item?.icon3DOff) ?: ""
            } else {
                if (device.deviceType == null) {
                    if (!iconDeviceTypes.isNullOrEmpty()) {
                        if (iconDeviceTypes.firstOrNull {
                            deviceTypeToken == it.deviceTypeToken
                        } != null) {
                            typeIconUrl = (if (isActive) iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon3DOn else iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon3DOff) ?: ""
                        }
                    }

                } else {
                    typeIconUrl = if (isActive) device.deviceType?.icon3DOn ?: "" else device.deviceType?.icon3DOff ?: ""

                }
            }
            if (TextUtils.isEmpty(typeIconUrl)) {
                if (isActive) {
                    deviceAva?.setActualImageResource(R.drawable.default_device)
                } else {
                    deviceAva?.setActualImageResource(R.drawable.default_device_off)
                }
            } else {
                val isValidUrl = isValidImage(typeIconUrl)
                deviceAva?.setImageURI(typeIconUrl)
                if (!isValidUrl) {
                    deviceAva?.setColorFilterSrcTop(
                        if (isActive) R.color.colorPrimary
                        else R.color.icon_device_gray
                    )
                }
            }
        }catch (e: Exception){
            LogUtils.e(e.message)
        }
    }


    /**
     * Opens the screen that controls the tapped device, chosen by its type token.
     */
    fun onItemDeviceClick(
        deviceAssignment: DeviceEntity,
        lstDevice: List<DeviceEntity>,
        context: Context,
        fm: FragmentManager?
    ) {
        // The when branches are tried top to bottom, and the first true one opens its screen in
        // R.id.content; a token that matches none does nothing. Some branches use contains rather
        // than equality, so a token that merely includes the LumiSensorHt, VirtualDevice or
        // Airconditioner type text is routed there before the exact checks further down are
        // reached.
        try {
            val deviceTypeToken: String = deviceAssignment.deviceTypeToken ?: ""
            Log.d("deviceTypeToken", deviceTypeToken)
            // Without a fragment manager no screen can be shown, so the click is ignored once the
            // token has been logged.
            if (fm == null) {
                return
            }
            when {
                deviceTypeToken == ThingType.IrController2.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        DeviceIrChooseFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // All four purifier tokens, including the base AirPurifier type, share one screen.
                deviceTypeToken == ThingType.AirPurifier.getType()
                        || deviceTypeToken == ThingType.AirPurifier_BA400.getType()
                        || deviceTypeToken == ThingType.AirPurifier_PO600.getType()
                        || deviceTypeToken == ThingType.AirPurifier_PO800.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        AirPurifierFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // The chart screen is created without the device, so it is not told which sensor
                // was tapped.
                deviceTypeToken.contains(ThingType.LumiSensorHt.getType()) -> {
                    FragmentUtils.addFragment(
                        fm,
                        BrightnessChartFragment(),
                        R.id.content,
                        true
                    )
                }

                // This is a contains test: any token that includes the VirtualDevice type text
                // opens the virtual template here, ahead of the IrDevice branch at the end.
                deviceTypeToken.contains(ThingType.VirtualDevice.getType()) -> {
                    FragmentUtils.addFragment(
                        fm,
                        VirtualTemplateFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken.contains(ThingType.Airconditioner.getType()) -> {
                    FragmentUtils.addFragment(
                        fm,
                        SmartAirConditionerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // The plain and one-wire switch types share the switch detail screen.
                deviceTypeToken == ThingType.VinsmartSwitch1.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch2.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch3.getType()
                        || deviceTypeToken == ThingType.VinsmartSwitch4.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SwitchDetailFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Curtain1.getType() || deviceTypeToken == ThingType.Curtain1New.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        CurtainOneLayerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Curtain2Layer.getType() || deviceTypeToken == ThingType.Curtain2LayerNew.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        CurtainTwoLayerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.LightPhilipsZigbee.getType() || deviceTypeToken == ThingType.LightPhilips.getType()
                        || deviceTypeToken == ThingType.VinsmartRgbController.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        LampFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // Scene switch types, VinsmartScene4Old included, open the scene screen.
                deviceTypeToken == ThingType.VinsmartScene4.getType() || deviceTypeToken == ThingType.VinsmartScene4Old.getType()
                        || deviceTypeToken == ThingType.VinsmartScene2.getType() || deviceTypeToken == ThingType.VinsmartScene3.getType()
                        || deviceTypeToken == ThingType.VinsmartScene1.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SwitchSceneFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.GoogleHome.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        GoogleHomeFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.SmartPlug.getType() || deviceTypeToken == ThingType.VsmartPlug.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SmartPlugSwitchFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.XiaomiPlug.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        XiaomiPlugFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.XiaomiGeneric1.getType() || deviceTypeToken == ThingType.XiaomiGeneric2.getType()
                        || deviceTypeToken == ThingType.XiaomiGeneric3.getType() || deviceTypeToken == ThingType.XiaomiGeneric4.getType() -> {
                    // isXiaomiCleanDevice checks the configuration uid rather than the token. A
                    // matching generic device opens the robot screen; the others open the generic
                    // screen.
                    if (isXiaomiCleanDevice(deviceAssignment)) {
                        FragmentUtils.addFragment(
                            fm,
                            XiaomiCleanRobotFragment.newInstance(deviceAssignment),
                            R.id.content,
                            true
                        )
                    } else {
                        FragmentUtils.addFragment(
                            fm,
                            XiaomiGenericFragment.newInstance(deviceAssignment),
                            R.id.content,
                            true
                        )
                    }
                }

                deviceTypeToken == ThingType.ValveWaterGeekLink.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        ValveGeekFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                // These sensor and lock types share the sensor detail screen. The water leak types
                // go to SensorBaseFragment further down, and LumiSensorHt tokens were already
                // taken by the contains test above.
                deviceTypeToken == ThingType.VinDoorSensor.getType() || deviceTypeToken == ThingType.SensorMagnet.getType() ||
                        deviceTypeToken == ThingType.XiaomiLock.getType() || deviceTypeToken == ThingType.MotionSensor.getType() ||
                        deviceTypeToken == ThingType.SmokeSensor.getType() || deviceTypeToken == ThingType.LumiMotionSensor.getType() ||
                        deviceTypeToken == ThingType.XiaomiSmoke.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SensorDetailFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Camera.getType() || deviceTypeToken == ThingType.VsmCamera.getType() -> {
                    // Reuse the cached camera screen when it is still alive, otherwise create a new one
                    if (newCameraFragment != null && newCameraFragment?.get() != null) {
                        // A live cached screen gets a new argument bundle that holds the tapped
                        // device under ARGUMENT_DEVICE, replacing the arguments it had before.
                        val bundle = Bundle()
                        bundle.putSerializable("ARGUMENT_DEVICE", deviceAssignment)
                        newCameraFragment?.get()?.arguments = bundle
                    } else {
                        // When there is no live screen, a new one is created and held only through
                        // the weak reference.
                        newCameraFragment =
                            WeakReference(NewCameraFragment.newInstance(deviceAssignment))
                    }
                    // A disconnected camera shows an alert instead of opening the screen. The
                    // cache above has been updated either way.
                    if (!deviceAssignment.isDisconnected) {
                        fm?.let {
                            // The weak reference may already be cleared here because nothing else
                            // holds the new instance strongly, so a fresh instance is built as a
                            // fallback.
                            FragmentUtils.addFragment(
                                it,
                                newCameraFragment?.get() ?: NewCameraFragment.newInstance(
                                    deviceAssignment
                                ),
                                R.id.content,
                                true,
                                tag = "NewCameraFragment"
                            )
                        }
                    } else {
                        AppUtils.showAlertMsg(
                            context,
                            context.getString(R.string.notification),
                            context.getString(R.string.devices_disconnect)
                        )
                    }
                }

                deviceTypeToken == ThingType.VinSmartDimmer.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        DimmerFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Irobot.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        IrobotFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.CurtainSwitch2.getType() || deviceTypeToken == ThingType.CurtainSwitch1New.getType()
                        || deviceTypeToken == ThingType.CurtainSwitch2New.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SwitchCurtainFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.VinWaterLeak.getType() ||
                        deviceTypeToken == ThingType.XiaomiWaterLeak.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SensorBaseFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )

                }

                deviceTypeToken == ThingType.VinsmartSiren.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        SirenTemplateFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.Gateway.getType() -> {
                    FragmentUtils.addFragment(
                        fm,
                        GatewayDetailFragment.newInstance(deviceAssignment),
                        R.id.content,
                        true
                    )
                }

                deviceTypeToken == ThingType.IrDevice.getType() -> {
                    // IR devices choose a screen by ir_type. AC and Air Conditioner open the air
                    // conditioner screen with the parent device found in lstDevice. TV, FAN and AR
                    // open their own screens. Any other value, including null and the spelling
                    // Fan, opens the general template.
                    val ir_type: String? = deviceAssignment.configurationGatewayClass.ir_type
                    val fragment = when (ir_type) {
                        "AC" -> IrAirConditionerFragment.newInstance(
                            deviceAssignment,
                            DeviceEntitySearchUtil.getInstance()
                                .getParentDeviceFromID(deviceAssignment, lstDevice)
                        )

                        "TV" -> IrTelevisionFragment.newInstance(deviceAssignment)
                        "FAN" -> IrFanFragment.newInstance(deviceAssignment)
                        "AR" -> IrTemplateBasicFragment.newInstance(deviceAssignment)
                        "Air Conditioner" -> IrAirConditionerFragment.newInstance(
                            deviceAssignment,
                            DeviceEntitySearchUtil.getInstance()
                                .getParentDeviceFromID(deviceAssignment, lstDevice)
                        )

                        else -> IrTemplateFragment.newInstance(deviceAssignment)
                    }
                    // The cast holds because exactly these two ir_type values built an
                    // IrAirConditionerFragment above. checkOpenHabAvailable runs before the screen
                    // is added.
                    if (listOf(
                            "AC",
                            "Air Conditioner"
                        ).contains(ir_type)
                    ) (fragment as IrAirConditionerFragment).checkOpenHabAvailable()
                    FragmentUtils.addFragment(fm, fragment, R.id.content, true)
                }

            }
        } catch (e: Exception) {
            // Any exception from the lookup, from creating the screen or from adding it ends here
            // and is shown to the user as a generic system error alert.
            e.printStackTrace()
            AppUtils.showAlertMsg(
                context,
                context.getString(R.string.notification),
                context.getString(R.string.system_error)
            )
        }
    }

    // Helpers that pick devices of a given kind out of a list by their type token and
    // gateway configuration.
    fun getTelevisionDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        // Keeps devices whose gateway configuration map has an ir_type of exactly TV. Devices with
        // no configurationGatewayClass are skipped, even though the value itself is read from
        // configurationGatewayHashMap. The result is a new list in input order.
        val result: MutableList<DeviceEntity> = ArrayList()

        for (deviceEntity: DeviceEntity in list) {
            var isTv = false
            if (deviceEntity?.configurationGatewayClass != null) {
                val irType = "ir_type"
                val type =
                    AppUtils.getValueFromKey(deviceEntity?.configurationGatewayHashMap, irType)
                isTv = type == "TV"
            }
            if (isTv) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getCurtainDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            // Both curtain motors and curtain switches count. A missing token becomes the empty
            // string and never matches.
            val isCurtain =
                ThingType.Curtain1.type == deviceEntity?.deviceTypeToken ?: "" || ThingType.Curtain1New.type == deviceEntity.deviceTypeToken ?: "" || ThingType.Curtain2Layer.type == deviceEntity?.deviceTypeToken ?: "" || ThingType.Curtain2LayerNew.type == deviceEntity?.deviceTypeToken ?: "" || ThingType.CurtainSwitch2.type == deviceEntity.deviceTypeToken ?: "" || ThingType.CurtainSwitch1New.type == deviceEntity.deviceTypeToken ?: "" || ThingType.CurtainSwitch2New.type == deviceEntity.deviceTypeToken ?: ""
            if (isCurtain) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getSwitchDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            // Both the scene switches and the plain and one-wire switches count here, eleven types
            // in all.
            val isSwitch =
                ThingType.VinsmartScene2.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene4.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene4Old.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene3.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene1.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch1.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch2.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch2OneWire.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch1OneWire.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch3.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch4.type == deviceEntity.deviceTypeToken ?: ""
            if (isSwitch) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getAirConditionerDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            val irType = "ir_type"
            // A device counts when its ir_type is AC or Air Conditioner, whatever its token, or
            // when its token is the Airconditioner type.
            val isAirConditioner =
                deviceEntity != null && (AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    irType
                ) == "AC" || AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    irType
                ) == "Air Conditioner" || deviceEntity.deviceTypeToken ?: "" == ThingType.Airconditioner.type)
            if (isAirConditioner) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getLampDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        // Lights are the two light types, the RGB controller and the dimmer, matched by token,
        // plus IR and virtual devices whose ir_type is LIGHT or Light. Other spellings, such as
        // light, do not match.
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            // IR and virtual devices count as lamps only when configured as a light
            val isLight =
                deviceEntity != null && (ThingType.LightPhilipsZigbee.type == deviceEntity.deviceTypeToken ?: "" || ThingType.LightPhilips.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartRgbController.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinSmartDimmer.type == deviceEntity.deviceTypeToken ?: "" || ThingType.IrDevice.type == deviceEntity.deviceTypeToken ?: "" && ("LIGHT" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                ) || "Light" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                )) || ThingType.VirtualDevice.type == deviceEntity.deviceTypeToken ?: "" && ("LIGHT" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                ) || "Light" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                )))
            if (isLight) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getSensorDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result = mutableListOf<DeviceEntity>()
        for (deviceEntity: DeviceEntity in list) {
            // Uses the same ten sensor types as isSensorDevice. A missing token becomes the empty
            // string and never matches.
            val isSensor = deviceEntity != null && (
                    ThingType.SensorMagnet.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.LumiMotionSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.MotionSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.SmokeSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.LumiSensorHt.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.VinDoorSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.VinWaterLeak.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.XiaomiLock.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.XiaomiSmoke.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.XiaomiWaterLeak.type == deviceEntity?.deviceTypeToken ?: ""
                    )
            if (isSensor) {
                result.add(deviceEntity)
            }
        }
        return result.toMutableList()
    }

    /**
     * An exact match against ten sensor types, LumiSensorHt included. isValidDeviceSensor accepts
     * the same set without LumiSensorHt.
     */
    fun isSensorDevice(deviceType: String): Boolean {
        return (
                deviceType == ThingType.SensorMagnet.type ||
                        deviceType == ThingType.LumiMotionSensor.type ||
                        deviceType == ThingType.MotionSensor.type ||
                        deviceType == ThingType.SmokeSensor.type ||
                        deviceType == ThingType.LumiSensorHt.type ||
                        deviceType == ThingType.VinDoorSensor.type ||
                        deviceType == ThingType.VinWaterLeak.type ||
                        deviceType == ThingType.XiaomiLock.type ||
                        deviceType == ThingType.XiaomiSmoke.type ||
                        deviceType == ThingType.XiaomiWaterLeak.type
                )
    }

    // Virtual and IR devices are not physical devices
    fun isPhysicalDevice(it: DeviceEntity): Boolean {
        // A missing token counts as physical, because the empty string matches neither type.
        return !(it.deviceTypeToken ?: "" == ThingType.VirtualDevice.type || it.deviceTypeToken ?: "" == ThingType.IrDevice.type)
    }

    // true when the device type token matches one of the listed thing types
    fun isEndDevice(it: DeviceEntity) =
        (ThingType.VirtualDevice.type == it.deviceTypeToken.orEmpty()
                || ThingType.IrDevice.type == it.deviceTypeToken.orEmpty()
                || ThingType.Camera.type == it.deviceTypeToken.orEmpty()
                || ThingType.VsmCamera.type == it.deviceTypeToken.orEmpty()
                || ThingType.ValveWaterGeekLink.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric1.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric2.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric3.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric4.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiPlug.type == it.deviceTypeToken.orEmpty()
                || ThingType.Irobot.type == it.deviceTypeToken.orEmpty()
                || ThingType.GoogleHome.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinsmartRgbController.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinSmartDimmer.type == it.deviceTypeToken.orEmpty()
                || ThingType.LightPhilips.type == it.deviceTypeToken.orEmpty()
                || ThingType.LightPhilipsZigbee.type == it.deviceTypeToken.orEmpty()
                || ThingType.Curtain1.type == it.deviceTypeToken.orEmpty() ||
                ThingType.Curtain1New.type == it.deviceTypeToken.orEmpty() ||
                ThingType.Curtain2Layer.type == it.deviceTypeToken.orEmpty() ||
                ThingType.Curtain2LayerNew.type == it.deviceTypeToken.orEmpty() ||
                ThingType.VinsmartSiren.type == it.deviceTypeToken.orEmpty()


                || ThingType.SensorMagnet.type == it.deviceTypeToken.orEmpty()
                || ThingType.LumiMotionSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.MotionSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.SmokeSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.LumiSensorHt.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinDoorSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinWaterLeak.type == it.deviceTypeToken.orEmpty()

                || ThingType.XiaomiLock.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiSmoke.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiWaterLeak.type == it.deviceTypeToken.orEmpty()
                )

    /**
     * The list form of isPhysicalDevice. It returns a new list in input order.
     */
    fun getPhysicalDevice(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val newList = mutableListOf<DeviceEntity>()
        list.forEach {
            val isFilter =
                !(ThingType.VirtualDevice.type == it.deviceTypeToken.orEmpty() || ThingType.IrDevice.type == it.deviceTypeToken.orEmpty())
            if (isFilter) {
                newList.add(it)
            }
        }
        return newList
    }

    // Keeps only the devices whose type token is one of the end-device types; a missing token counts as "".
    fun getEndDevice(list: List<DeviceEntity>): List<DeviceEntity> {
        // Uses the same type set as isEndDevice, so the result holds exactly the devices that
        // isEndDevice accepts. Switches, scene switches, curtain switches and every plug type
        // except XiaomiPlug are left out.
        return list.filter {
            val token = it.deviceTypeToken ?: ""
            token == ThingType.VirtualDevice.type||
                    token == ThingType.IrDevice.type||
                    token ==  ThingType.Camera.type||
                    token ==  ThingType.VsmCamera.type||
                    token ==  ThingType.ValveWaterGeekLink.type||
                    token ==  ThingType.XiaomiGeneric1.type||
                    token ==  ThingType.XiaomiGeneric2.type||
                    token ==  ThingType.XiaomiGeneric3.type||
                    token ==  ThingType.XiaomiGeneric4.type||
                    token ==  ThingType.XiaomiPlug.type||
                    token ==  ThingType.Irobot.type||
                    token ==  ThingType.GoogleHome.type||
                    token ==  ThingType.VinsmartRgbController.type||
                    token ==  ThingType.VinSmartDimmer.type||
                    token ==  ThingType.LightPhilips.type||
                    token ==  ThingType.LightPhilipsZigbee.type||
                    token ==  ThingType.Curtain1.type||
                    token ==  ThingType.Curtain1New.type||
                    token ==  ThingType.Curtain2Layer.type||
                    token ==  ThingType.Curtain2LayerNew.type||
                    token ==  ThingType.VinsmartSiren.type||
                    token ==  ThingType.SensorMagnet.type||
                    token ==  ThingType.LumiMotionSensor.type||
                    token ==  ThingType.MotionSensor.type||
                    token ==  ThingType.SmokeSensor.type||
                    token ==  ThingType.LumiSensorHt.type||
                    token ==  ThingType.VinDoorSensor.type||
                    token ==  ThingType.VinWaterLeak.type||
                    token ==  ThingType.XiaomiLock.type||
                    token ==  ThingType.XiaomiSmoke.type||
                    token ==  ThingType.XiaomiWaterLeak.type
        }.toMutableList()
    }

    // Keeps the non-null devices whose type token is not one of the listed types and whose
    // gateway configuration is not an IR type in the excluded set.
    fun getOtherDevices(list: List<DeviceEntity>): List<DeviceEntity> {
        // Besides the listed tokens, any device whose ir_type is TV, AC, Air Conditioner, Light or
        // LIGHT is dropped, whatever its token. The result is a mutable list returned under the
        // List type.
        return list.filter {
            it != null
                    && !(it?.deviceTypeToken?:"" == ThingType.SensorMagnet.type
                    || it?.deviceTypeToken?:"" == ThingType.LumiMotionSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.MotionSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.SmokeSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.LumiSensorHt.type
                    || it?.deviceTypeToken?:"" == ThingType.VinDoorSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.VinWaterLeak.type
                    || it?.deviceTypeToken?:"" == ThingType.XiaomiWaterLeak.type
                    || it?.deviceTypeToken?:"" == ThingType.XiaomiSmoke.type
                    || it?.deviceTypeToken?:"" == ThingType.XiaomiLock.type
                    || it?.deviceTypeToken?:"" == ThingType.ValveWaterGeekLink.type
                    || it?.deviceTypeToken?:"" == ThingType.LightPhilipsZigbee.type
                    || it?.deviceTypeToken?:"" == ThingType.LightPhilips.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartRgbController.type
                    || it?.deviceTypeToken?:"" == ThingType.Airconditioner.type
                    || it?.deviceTypeToken?:"" == ThingType.VinSmartDimmer.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch1.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch2.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch3.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch4.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch2OneWire.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch1OneWire.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene4.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene4Old.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene2.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene1.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene3.type
                    || it?.deviceTypeToken?:"" == ThingType.CurtainSwitch2.type
                    || it?.deviceTypeToken?:"" == ThingType.CurtainSwitch1New.type
                    || it?.deviceTypeToken?:"" == ThingType.CurtainSwitch2New.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain1.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain1New.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain2Layer.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain2LayerNew.type
                    || it?.deviceTypeToken?:"" == ThingType.Persistence.type
                    || it?.deviceTypeToken?:"" == ThingType.MqttBroker.type
                    || it?.deviceTypeToken?:"" == ThingType.WeatherForecast.type
                    || it?.deviceTypeToken?:"" == ThingType.AreaStatus.type
                    || it?.deviceTypeToken?:"" == ThingType.Coordinator.type
                    || it?.deviceTypeToken?:"" == ThingType.UdpBridge.type
                    || it?.deviceTypeToken?:"" == ThingType.WeatherApi.type
                    || it?.deviceTypeToken?:"" == ThingType.CoordinatorEmber.type
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "TV"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "TV"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "AC"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "Air Conditioner"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "Light"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "LIGHT")
        }.toMutableList()
    }

    // Device filtering functions, which select devices by their device type token and, for some types, their IR type.
    fun getSceneOtherDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        // The scene variant of getOtherDevices. Tokens in this list and the WeatherApi token are
        // dropped, as is any device whose ir_type is one of irTypes. Unlike getOtherDevices, this
        // list leaves out AreaStatus, Coordinator and CoordinatorEmber, so devices of those types
        // stay in the result.
        val listIgnoreDevices = listOf(
            ThingType.SensorMagnet.type,
            ThingType.LumiMotionSensor.type,
            ThingType.MotionSensor.type,
            ThingType.SmokeSensor.type,
            ThingType.LumiSensorHt.type,
            ThingType.VinDoorSensor.type,
            ThingType.VinWaterLeak.type,
            ThingType.XiaomiWaterLeak.type,
            ThingType.XiaomiSmoke.type,
            ThingType.XiaomiLock.type,
            ThingType.ValveWaterGeekLink.type,
            ThingType.LightPhilipsZigbee.type,
            ThingType.LightPhilips.type,
            ThingType.VinsmartRgbController.type,
            ThingType.Airconditioner.type,
            ThingType.VinSmartDimmer.type,
            ThingType.VinsmartSwitch1.type,
            ThingType.VinsmartSwitch2.type,
            ThingType.VinsmartSwitch3.type,
            ThingType.VinsmartSwitch4.type,
            ThingType.VinsmartSwitch2OneWire.type,
            ThingType.VinsmartSwitch1OneWire.type,
            ThingType.VinsmartScene4.type,
            ThingType.VinsmartScene4Old.type,
            ThingType.VinsmartScene2.type,
            ThingType.VinsmartScene1.type,
            ThingType.VinsmartScene3.type,
            ThingType.CurtainSwitch2.type,
            ThingType.CurtainSwitch1New.type,
            ThingType.CurtainSwitch2New.type,
            ThingType.Curtain1.type,
            ThingType.Curtain1New.type,
            ThingType.Curtain2Layer.type,
            ThingType.Curtain2LayerNew.type,
            ThingType.Persistence.type,
            ThingType.MqttBroker.type,
            ThingType.WeatherForecast.type,
            ThingType.UdpBridge.type
        )
        val irTypes = listOf("TV", "AC", "Air Conditioner", "LIGHT", "Light")
        return list.filter {
            // Null entries may come from Java callers and are dropped
            it != null && run {
                val keyCache = it.deviceTypeToken ?: ""

                // none is true when ir_type is missing, so devices without that key pass the
                // ir_type test.
                listIgnoreDevices.contains(keyCache).not()
                        && keyCache != ThingType.WeatherApi.type
                        && irTypes.none { value ->  value == AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type")}
            }

        }.toMutableList()
    }

    /**
     * Drops devices with a missing or empty token and devices whose token contains any of the
     * listed service, broker, coordinator, gateway and bridge types. Null input gives null; an
     * empty list gives an empty list.
     */
    fun filterDevices(deviceEntities: List<DeviceEntity>?): MutableList<DeviceEntity>? {
        val filteredList: MutableList<DeviceEntity> =
            ArrayList()
        if (deviceEntities == null) return null
        // Locks on the list object itself. This only keeps out other code that also synchronizes
        // on the same list while it is iterated.
        synchronized(deviceEntities) {
            val ignoreDeviceType = listOf(
                ThingType.Persistence.type,
                ThingType.MqttBroker.type,
                ThingType.WeatherForecast.type,
                ThingType.AreaStatus.type,
                ThingType.Coordinator.type,
                ThingType.Gateway.type,
                ThingType.UdpBridge.type,
                ThingType.WeatherApi.type,
                ThingType.CoordinatorEmber.type
            )
            for (deviceEntity in deviceEntities) {
                val deviceTypeToken = deviceEntity.deviceTypeToken
                // Devices without a token are skipped rather than kept.
                if (deviceTypeToken.isNullOrEmpty()) {
                    continue
                }
                // This is a substring test: a token is ignored when a listed type appears anywhere
                // in it, not only when the two are equal.
                val isIgnore = ignoreDeviceType.any { ignoreDeviceToken ->
                    deviceTypeToken.contains(ignoreDeviceToken)
                }
                if (isIgnore) continue
                filteredList.add(deviceEntity)
            }
        }
        return filteredList
    }

    /**
     * All has no type list of its own; getListTypeFilter returns null for it.
     */
    enum class DisplayDeviceType {
        All,
        Control,
        Sensor,
        Config,
        Other
    }

    // Keeps only devices that have a type token containing none of the service,
    // broker, coordinator and bridge thing types.
    fun filterDevicesHasGateway(deviceEntities: List<DeviceEntity>?): MutableList<DeviceEntity>? {
        // The same filter as filterDevices minus the Gateway type, so gateways stay in the result.
        // Null input gives null.
        if (deviceEntities == null) return null
        synchronized(deviceEntities) {
            val filteredList = deviceEntities.filter { deviceEntity ->
                val typeToken = deviceEntity.deviceTypeToken
                // A missing or empty token drops the device.
                if (typeToken.isNullOrEmpty()) {
                    false
                } else {
                    !listOf(
                        ThingType.Persistence.type,
                        ThingType.MqttBroker.type,
                        ThingType.WeatherForecast.type,
                        ThingType.AreaStatus.type,
                        ThingType.Coordinator.type,
                        ThingType.UdpBridge.type,
                        ThingType.WeatherApi.type,
                        ThingType.CoordinatorEmber.type
                    ).any { typeFilter ->
                        typeToken?.contains(typeFilter) == true
                    }
                }
            }.toMutableList()

            return filteredList
        }
    }

    fun isValidDeviceSave(deviceTypeToken: String?): Boolean {
        if (deviceTypeToken.isNullOrEmpty()) return false
        // The exact-match counterpart of filterDevices: the same nine service, broker,
        // coordinator, gateway and bridge types are refused. Example: a token that only contains
        // one of these types passes here but is dropped by filterDevices.
        return deviceTypeToken != ThingType.Persistence.type &&
                deviceTypeToken != ThingType.MqttBroker.type &&
                deviceTypeToken != ThingType.WeatherForecast.type &&
                deviceTypeToken != ThingType.AreaStatus.type &&
                deviceTypeToken != ThingType.Coordinator.type &&
                deviceTypeToken != ThingType.CoordinatorEmber.type &&
                deviceTypeToken != ThingType.Gateway.type &&
                deviceTypeToken != ThingType.WeatherApi.type &&
                deviceTypeToken != ThingType.UdpBridge.type
    }


    // True when the token is one of the sensor thing types.
    fun isValidDeviceSensor(deviceTypeToken: String?): Boolean {
        // Null or empty is false. Unlike isSensorDevice, this accepts nine types and leaves out
        // LumiSensorHt.
        if (deviceTypeToken.isNullOrEmpty()) return false
        return deviceTypeToken == ThingType.VinDoorSensor.type ||
                deviceTypeToken == ThingType.VinWaterLeak.type ||
                deviceTypeToken == ThingType.MotionSensor.type ||
                deviceTypeToken == ThingType.SmokeSensor.type ||
                deviceTypeToken == ThingType.LumiMotionSensor.type ||
                deviceTypeToken == ThingType.XiaomiSmoke.type ||
                deviceTypeToken == ThingType.XiaomiWaterLeak.type ||
                deviceTypeToken == ThingType.XiaomiLock.type ||
                deviceTypeToken == ThingType.SensorMagnet.type
    }

    /**
     * Maps a display group to the type tokens it shows. All, and any group without a branch, gives
     * null.
     */
    fun getListTypeFilter(type: DisplayDeviceType): List<String>? {
        return when (type) {
            DisplayDeviceType.Config -> getListTypeConfig()
            DisplayDeviceType.Control -> getListTypeControl()
            DisplayDeviceType.Sensor -> getListTypeSensor()
            DisplayDeviceType.Other -> getListTypeOther()
            else -> null
        }
    }

    /**
     * lay list thiet bi dua vao token tong
     *
     * Nhung thiet bi duoc hien thi la thuoc khu vuc co token hoac khu vuc cha co token
     * @token la ma token cua khu vuc can lay list thiet bi
     *
     * */
    fun getDeviceAddValid(list: List<DeviceEntity>?, token: String): MutableList<DeviceEntity> {
        // Null or empty input gives a new empty list.
        if (list.isNullOrEmpty()) return mutableListOf()
        val deviceAdd = list.filter {
            val status = it.status ?: ""
            // A device passes when its status is not deleting, it belongs to the area token or to
            // an area whose parent is that token, and its token is none of the listed types.
            // Tokens are compared exactly as stored. Example: a lamp whose area has
            // parentAreaToken equal to token passes.
            status != "deleting" &&
                    ((it.areaToken
                        ?: "") == token || (it.area?.parentAreaToken ?: "") ==  token) &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.Sensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.IrController2.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.MqttBroker.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.Persistence.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene4.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene4Old.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene2.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene1.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene3.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.WeatherForecast.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch1.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch2.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch2OneWire.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch1OneWire.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch3.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch4.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinWaterLeak.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.MotionSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.SmokeSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.LumiMotionSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.XiaomiLock.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.CurtainSwitch2.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.CurtainSwitch1New.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.CurtainSwitch2New.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.Camera.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VsmCamera.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.Gateway.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.UdpBridge.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.WeatherApi.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinDoorSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.XiaomiSmoke.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.XiaomiWaterLeak.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.SmartPlug.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VsmartPlug.type
        }

        //loc theo go dieu khien, chi hien thi ir Remote
        val deviceIrFilter = deviceAdd.filter {
            // This second pass applies only to IR devices. Those whose ir_type is TV, Fan or FAN
            // are dropped, as are toggle-type IR devices. Every other device passes unchanged.
            if ((it.deviceTypeToken ?: "".lowercase()) == ThingType.IrDevice.type) {
                (it.deviceTypeToken
                    ?: "".lowercase()) == ThingType.IrDevice.type && AppUtils.getValueFromKey(
                    it.configurationGatewayHashMap,
                    "ir_type"
                ) != "TV" &&
                        AppUtils.getValueFromKey(
                            it.configurationGatewayHashMap,
                            "ir_type"
                        ) != "TV" &&
                        AppUtils.getValueFromKey(
                            it.configurationGatewayHashMap,
                            "ir_type"
                        ) != "Fan" &&
                        AppUtils.getValueFromKey(
                            it.configurationGatewayHashMap,
                            "ir_type"
                        ) != "FAN" &&
                        !it.configurationGatewayClass.isToggle
            } else {
                true
            }
        }
        return deviceIrFilter.toMutableList()
    }

    /**
     * True as soon as any device has the SmartPlug or IrController2 token. Null or empty input is
     * false, and VsmartPlug does not count.
     */
    fun isContainWifiDevice(lstDevice: List<DeviceEntity>?): Boolean {
        return if (lstDevice.isNullOrEmpty()) {
            false
        } else {
            var result = false
            // return@out leaves the run block, which stops the forEach at the first match.
            run out@{
                lstDevice.forEach {
                    if (it.deviceTypeToken == ThingType.SmartPlug.type || it.deviceTypeToken == ThingType.IrController2.type) {
                        result = true
                        return@out
                    }
                }
            }
            result
        }
    }

    // A type is controllable unless it is one of the types listed below
    fun isControlDevice(type: String?): Boolean {
        // Null or empty type is false.
        if (type.isNullOrEmpty()) return false
        val blackList = mutableListOf(
            ThingType.Sensor.type,
            ThingType.IrController2.type,
            ThingType.MqttBroker.type,
            ThingType.Persistence.type,
            ThingType.VinsmartScene4.type,
            ThingType.VinsmartScene4Old.type,
            ThingType.VinsmartScene2.type,
            ThingType.VinsmartScene1.type,
            ThingType.VinsmartScene3.type,
            ThingType.WeatherForecast.type,
            ThingType.VinsmartSwitch1.type,
            ThingType.VinsmartSwitch2.type,
            ThingType.VinsmartSwitch2OneWire.type,
            ThingType.VinsmartSwitch1OneWire.type,
            ThingType.VinsmartSwitch3.type,
            ThingType.VinsmartSwitch4.type,
            ThingType.VinWaterLeak.type,
            ThingType.MotionSensor.type,
            ThingType.SmokeSensor.type,
            ThingType.LumiMotionSensor.type,
            ThingType.XiaomiLock.type,
            ThingType.CurtainSwitch2.type,
            ThingType.CurtainSwitch1New.type,
            ThingType.CurtainSwitch2New.type,
            ThingType.Camera.type,
            ThingType.VsmCamera.type,
            ThingType.Gateway.type,
            ThingType.UdpBridge.type,
            ThingType.WeatherApi.type,
            ThingType.VinDoorSensor.type,
            ThingType.XiaomiSmoke.type,
            ThingType.XiaomiWaterLeak.type,
            ThingType.SmartPlug.type,
            ThingType.VsmartPlug.type
        )
        // The type is lowercased with the default locale before the lookup, so it matches a list
        // entry only when that entry equals the lowercased text. Any type not in the list counts
        // as controllable, for example the curtain motor types.
        return blackList.find { it == type.lowercase(Locale.getDefault()) } == null
    }

    // Types of all ThingType entries that are configurable scene, switch or curtain devices
    private fun getListTypeConfig(): MutableList<String> {
        // Walks ThingType.values() instead of listing the constants directly. The result therefore
        // follows enum declaration order and includes every entry whose type equals a listed one.
        val listType = ThingType.values()
            .filter {
                it.type == ThingType.IrController2.type ||
                        it.type == ThingType.VinsmartScene4.type ||
                        it.type == ThingType.VinsmartScene4Old.type ||
                        it.type == ThingType.VinsmartScene2.type ||
                        it.type == ThingType.VinsmartScene3.type ||
                        it.type == ThingType.VinsmartScene1.type ||
                        it.type == ThingType.VinsmartSwitch1.type ||
                        it.type == ThingType.VinsmartSwitch2.type ||
                        it.type == ThingType.VinsmartSwitch2OneWire.type ||
                        it.type == ThingType.VinsmartSwitch1OneWire.type ||
                        it.type == ThingType.VinsmartSwitch3.type ||
                        it.type == ThingType.VinsmartSwitch4.type ||
                        it.type == ThingType.CurtainSwitch2.type ||
                        it.type == ThingType.CurtainSwitch1New.type ||
                        it.type == ThingType.CurtainSwitch2New.type
            }
            .map { it.type }.toMutableList()

        return listType
    }



    /**
     * Covers thirteen types: the scene switches, the plain switches, the curtain switches and the
     * dimmer. Compared with getListTypeConfig, it leaves out IrController2 and the one-wire
     * switches and adds the dimmer. The DeviceEntity overload checks the same set.
     */
    fun isConfigDevice(deviceType: String): Boolean {
        return  (deviceType == ThingType.VinsmartScene4.type) ||
                (deviceType == ThingType.VinsmartScene4Old.type) ||
                (deviceType == ThingType.VinsmartScene2.type) ||
                (deviceType == ThingType.VinsmartScene3.type) ||
                (deviceType == ThingType.VinsmartScene1.type) ||
                (deviceType == ThingType.VinsmartSwitch1.type) ||
                (deviceType == ThingType.VinsmartSwitch2.type) ||
                (deviceType == ThingType.VinsmartSwitch3.type) ||
                (deviceType == ThingType.VinsmartSwitch4.type) ||
                (deviceType == ThingType.CurtainSwitch2.type) ||
                (deviceType == ThingType.CurtainSwitch1New.type) ||
                (deviceType == ThingType.CurtainSwitch2New.type) ||
                (deviceType == ThingType.VinSmartDimmer.type)
    }

    /**
     * Covers the five scene switch types, VinsmartScene4Old included.
     */
    fun isSwitchScene(deviceType: String): Boolean {
        return (deviceType == ThingType.VinsmartScene4.type) ||
                (deviceType == ThingType.VinsmartScene4Old.type) ||
                (deviceType == ThingType.VinsmartScene2.type) ||
                (deviceType == ThingType.VinsmartScene3.type) ||
                (deviceType == ThingType.VinsmartScene1.type)
    }

    /**
     * Unlike the other curtain switch lists in this object, this one also accepts CurtainSwitch1.
     */
    fun isSwitchCurtainScene(deviceType: String): Boolean {
        return deviceType == ThingType.CurtainSwitch1.type
            || deviceType == ThingType.CurtainSwitch2.type
            || deviceType == ThingType.CurtainSwitch1New.type
            || deviceType == ThingType.CurtainSwitch2New.type
    }

    /**
     * Covers only the three purifier models. The base AirPurifier type gives false here, although
     * onItemDeviceClick opens the purifier screen for it.
     */
    fun isAirPurifier(deviceType: String): Boolean {
        return deviceType == ThingType.AirPurifier_BA400.type
                || deviceType == ThingType.AirPurifier_PO600.type
                || deviceType == ThingType.AirPurifier_PO800.type
    }

    /**
     * A null type is false.
     */
    fun isCamera(deviceType: String?): Boolean {
        return deviceType == ThingType.Camera.type
                || deviceType == ThingType.VsmCamera.type
    }

    private fun getListTypeControl(): List<String> {
        // Every ThingType not excluded here counts as a control type, so any enum entry not named
        // in this list appears under Control.
        return ThingType.values()
            .filterNot {
                it.type == ThingType.Persistence.type
                        || it.type == ThingType.MqttBroker.type
                        || it.type == ThingType.WeatherForecast.type
                        || it.type == ThingType.AreaStatus.type
                        || it.type == ThingType.Coordinator.type
                        || it.type == ThingType.CoordinatorEmber.type
                        || it.type == ThingType.IrController2.type
                        || it.type == ThingType.VinsmartScene4.type
                        || it.type == ThingType.VinsmartScene4Old.type
                        || it.type == ThingType.VinsmartScene2.type
                        || it.type == ThingType.VinsmartScene1.type
                        || it.type == ThingType.VinsmartScene3.type
                        || it.type == ThingType.VinsmartSwitch1.type
                        || it.type == ThingType.VinsmartSwitch2.type
                        || it.type == ThingType.VinsmartSwitch2OneWire.type
                        || it.type == ThingType.VinsmartSwitch1OneWire.type
                        || it.type == ThingType.VinsmartSwitch3.type
                        || it.type == ThingType.VinsmartSwitch4.type
                        || it.type == ThingType.SensorMagnet.type
                        || it.type == ThingType.LumiMotionSensor.type
                        || it.type == ThingType.MotionSensor.type
                        || it.type == ThingType.SmokeSensor.type
                        || it.type == ThingType.LumiSensorHt.type
                        || it.type == ThingType.VinDoorSensor.type
                        || it.type == ThingType.VinWaterLeak.type
                        || it.type == ThingType.CurtainSwitch2.type
                        || it.type == ThingType.CurtainSwitch1New.type
                        || it.type == ThingType.CurtainSwitch2New.type
                        || it.type == ThingType.Gateway.type
                        || it.type == ThingType.UdpBridge.type
                        || it.type == ThingType.WeatherApi.type
            }
            .map { it.type }.toMutableList()
    }

    private fun getListTypeOther(): List<String> {
        // Covers the area status type and the two coordinator types, in enum order.
        return ThingType.values()
            .filter { it.type == ThingType.AreaStatus.type
                    || it.type == ThingType.Coordinator.type
                    || it.type == ThingType.CoordinatorEmber.type}.map { it.type }.toMutableList()
    }

    private fun getListTypeSensor(): List<String> {
        // Uses the same ten sensor types as isSensorDevice, in enum order.
        return ThingType.values()
            .filter { it.type == ThingType.SensorMagnet.type
                    || it.type == ThingType.LumiMotionSensor.type
                    || it.type == ThingType.MotionSensor.type
                    || it.type == ThingType.LumiSensorHt.type
                    || it.type == ThingType.SmokeSensor.type
                    || it.type == ThingType.VinDoorSensor.type
                    || it.type == ThingType.VinWaterLeak.type
                    || it.type == ThingType.XiaomiLock.type
                    || it.type == ThingType.XiaomiSmoke.type
                    || it.type == ThingType.XiaomiWaterLeak.type}.map { it.type }.toMutableList()
    }

    fun getTopics(devices: List<DeviceEntity>, mustUseLastestCmd: Boolean? = false) : List<String> {
        // Collects the non-empty state_topic of every device that has a gateway configuration, in
        // input order.
        val listTopics = devices
            .filter { it.configurationGatewayClass != null }
            .map { it.configurationGatewayClass!!.state_topic }
            .filter { !TextUtils.isEmpty(it) }
            .toMutableList()

        //Add latestcmd topic for each device with a token
        if(mustUseLastestCmd == true) {
            // When mustUseLastestCmd is true, a latestcmd topic built from the device token is
            // appended for each device that has a token, after all state topics. A null flag
            // counts as false, and duplicates are kept.
            devices.forEach {
                if (!it.deviceToken.isNullOrEmpty()) {
                    listTopics.add("VSM/DMP/VSMART/SMH/${it.deviceToken}/latestcmd")
                }
            }
        }

        return listTopics
    }

    fun setPushDownAnim(view: View?, listener: View.OnClickListener) {
        view ?: return

        try {
            // The scale arguments go to the library unchanged. Any exception from it is printed
            // and not rethrown.
            PushDownAnim.setPushDownAnimTo(view)
                .setScale(1, 8f)
                .setOnClickListener(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scaleView(v: View, startScale: Float, endScale: Float) {
        // Stretches the view vertically only. X stays at 1 while Y goes from startScale to
        // endScale over 1000 ms, pivoting on the view's right and bottom edges, so the change
        // anchors at the bottom. Because fillAfter is false, the view returns to its normal size
        // when the animation ends.
        val anim: Animation = ScaleAnimation(
            1f, 1f,  // Start and end values for the X axis scaling
            startScale, endScale,  // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 1f,  // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        anim.fillAfter = false
        anim.duration = 1000
        v.startAnimation(anim)
    }

    fun setPushDownAnimWithDurationSmall(view: View?, listener: View.OnClickListener) {
        view ?: return

        try {
            // Despite the name, no animation is applied: only the click listener is set. A null
            // view does nothing.
            view.setOnClickListener(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scaleViewWithDurationSmall(v: View, startScale: Float, endScale: Float) {
        // The same vertical scale as scaleView, over 200 ms.
        val anim: Animation = ScaleAnimation(
            1f, 1f,  // Start and end values for the X axis scaling
            startScale, endScale,  // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 1f,  // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        anim.fillAfter = false
        anim.duration = 200
        v.startAnimation(anim)
    }

    fun getCommandValues(gson: Gson, command: Command): CommandValues {
        // Copies by serializing commandValues to JSON and parsing it back, so the result shares no
        // objects with the command. Fields that Gson skips, such as transient ones, are not
        // carried over.
        val json = gson.toJson(command.commandValues)
        return gson.fromJson(json, CommandValues::class.java)
    }

    fun randomAlphaNumericString(desiredStrLength: Int): String {
        val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        // Draws each character independently from the 62 letters and digits. nextInt's upper bound
        // is exclusive, so every index is in range. A length of zero or less gives the empty
        // string.
        return (1..desiredStrLength)
            .map { Random.nextInt(0, allowedChars.size) }
            .map(allowedChars::get)
            .joinToString("")
    }

    fun updateSlideLed(value: Float): Int {
        // Converts a 0 to 255 level into a percentage, rounding ties upward. Example: 128 gives
        // 128 * 100 / 255 = 50.2, so 50; 255 gives 100.
        return (value * 100 / 255).roundToInt()
    }

    fun translateSlideLed(value: Float): Int {
        // The inverse of updateSlideLed. Example: 50 gives 127.5, which rounds to 128, so 128
        // survives a round trip. NaN makes roundToInt throw.
        return (value * 255f / 100).roundToInt()
    }

    // The same for the Int levels most callers hold
    fun updateSlideLed(value: Int) = updateSlideLed(value.toFloat())
    fun translateSlideLed(value: Int) = translateSlideLed(value.toFloat())

    fun getServerOpenHabIp(context: Context): String {
        // Builds the REST base address from the stored openhab_ip preference, always over https.
        // The stored text is inserted unchecked between the scheme and /rest/.
        return "https://" + PreferencesUtiles.getSpString(context, "openhab_ip", "") + "/rest/"
    }

    fun getCoordinatorType(type: String): String {
        // Only the Coordinator type maps to the first label. Every other text, CoordinatorEmber
        // included, maps to the second.
        return if (ThingType.Coordinator.type == type) "COORDINATOR_NXP" else "COORDINATOR_AMBER"
    }

    fun getTypeMeasureOrState(info: MqttMsgInfo?): String? {
        // Null info returns the same text as DEVICE_ALERT.
        info ?: return "DeviceAlert"
        val valueHash = info.valuesHash
        val eventType = AppUtils.getValueFromKey(valueHash, "eventType")
        val deviceStatus = AppUtils.getValueFromKey(valueHash, "status") ?: ""
        // An empty values map is treated as a refresh as well
        return when {
            (valueHash.isNullOrEmpty() ||
                    (!eventType.isNullOrEmpty() && "refresh" == eventType)) -> "refresh"
            // This is checked only after the refresh test, so a refresh event that also carries a
            // status stays a refresh. Otherwise a non-empty status marks a registration, and
            // anything else is a measurement.
            deviceStatus.isNotEmpty() -> "RegisterDevice"
            else -> "DeviceMeasurement"
        }
    }

    fun getDisconnectMessage(context: Context?, isDisconnectFromDevice: Boolean): DisconnectMessage? {
        // Returns the message to show, or null when there is nothing to report. A null context
        // returns an empty DisconnectMessage rather than null.
        val disconnectMsg = DisconnectMessage()
        disconnectMsg.apply {
            // The returns inside apply leave getDisconnectMessage itself, not just the block.
            context ?: return disconnectMsg
            // A lost MQTT connection takes priority and reports the gateway as disconnected, even
            // when isDisconnectFromDevice is false.
            if (!MqttStatusService.status) {
                title = context.getString(R.string.disconnected_gateway)
                detail = context.getString(R.string.disconnect_gw_detail_msg)
            } else if (isDisconnectFromDevice) {
                title = context.getString(R.string.state_disconnected)
                detail = context.getString(R.string.device_disconnected)
            } else {
                return null
            }
        }

        return disconnectMsg
    }

    fun isConfigDevice(deviceEntity: DeviceEntity): Boolean {
        // The entity form of isConfigDevice(String), with the same thirteen types. A null token
        // gives false.
        val deviceType = deviceEntity.deviceTypeToken
        return (deviceType == ThingType.CurtainSwitch2.type
                || deviceType == ThingType.CurtainSwitch1New.type
                || deviceType == ThingType.CurtainSwitch2New.type
                || deviceType == ThingType.VinsmartSwitch1.type
                || deviceType == ThingType.VinsmartSwitch2.type
                || deviceType == ThingType.VinsmartSwitch3.type
                || deviceType == ThingType.VinsmartSwitch4.type
                || deviceType == ThingType.VinsmartScene4.type
                || deviceType == ThingType.VinsmartScene4Old.type
                || deviceType == ThingType.VinsmartScene2.type
                || deviceType == ThingType.VinsmartScene1.type
                || deviceType == ThingType.VinsmartScene3.type
                || deviceType == ThingType.VinSmartDimmer.type)
    }

    /**
     * Log tag for the debug lines in getListDetailDevice.
     */
    private const val TAG = "DeviceUtils"

    fun isHasMasterDevice(device: DeviceEntity, list: List<DeviceEntity>): Boolean {
        // Virtual devices need a switch master found through parent_uid, and IR devices need an IR
        // controller found through bridge_id, both looked up in list. A missing parent_uid or
        // bridge_id gives false. Every other type counts as having a master.
        val token = device.deviceTypeToken ?: ""
        if (token == ThingType.VirtualDevice.getType()) {
            device.configurationGatewayClass?.parent_uid?.let { parentUid ->
                return VirtualService.getSwitchMaster(parentUid, list)?.let {
                    true
                } ?: false
            }
            return false
        }

        if (token == ThingType.IrDevice.getType()) {
            device.configurationGatewayClass?.bridge_id?.let { codeId ->
                return AirService.getInstance().getIrController(codeId, list)?.let {
                    true
                } ?: false
            }
            return false
        }
        return true
    }

    fun isHasMasterVirtualDevice(
        device: DeviceEntity,
        list: List<DeviceEntity>,
    ): Boolean {
        // The virtual-only form of isHasMasterDevice. Non-virtual devices, IR devices included,
        // always pass.
        if (device.deviceTypeToken ?: "" != ThingType.VirtualDevice.getType()) {
            return true
        }
        device.configurationGatewayClass?.parent_uid?.let { parentUid ->
            return VirtualService.getSwitchMaster(parentUid, list)?.let {
                true
            } ?: false
        }
        return false
    }

    fun isValidSceneDevice(deviceTypeToken: String): Boolean {
        // A device can take part in scenes unless its token is one of the listed controllers,
        // switches, sensors, cameras, bridges and purifiers. Tokens not named here pass.
        return !(deviceTypeToken == ThingType.IrController2.getType() || deviceTypeToken == ThingType.MqttBroker.getType() ||
                deviceTypeToken == ThingType.Persistence.getType() || deviceTypeToken == ThingType.VinsmartSwitch1.getType()
                || deviceTypeToken == ThingType.VinsmartSwitch2.getType() || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.getType()
                || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.getType() || deviceTypeToken == ThingType.VinsmartSwitch3.getType()
                || deviceTypeToken == ThingType.VinsmartSwitch4.getType() || deviceTypeToken == ThingType.VinsmartScene4.getType()
                || deviceTypeToken == ThingType.VinsmartScene4Old.getType() || deviceTypeToken == ThingType.VinsmartScene3.getType()
                || deviceTypeToken == ThingType.VinsmartScene2.getType() || deviceTypeToken == ThingType.VinsmartScene1.getType()
                || deviceTypeToken == ThingType.Sensor.getType() || deviceTypeToken == ThingType.Camera.getType() || deviceTypeToken == ThingType.VsmCamera.getType() || deviceTypeToken == ThingType.VinWaterLeak.getType()
                || deviceTypeToken == ThingType.MotionSensor.getType()
                || deviceTypeToken == ThingType.SmokeSensor.getType()
                || deviceTypeToken == ThingType.LumiMotionSensor.getType()
                || deviceTypeToken == ThingType.VinsmartScene2.getType()
                || deviceTypeToken == ThingType.XiaomiLock.getType()
                || deviceTypeToken == ThingType.Gateway.getType()
                || deviceTypeToken == ThingType.UdpBridge.getType()
                || deviceTypeToken == ThingType.WeatherApi.getType()
                || deviceTypeToken == ThingType.CurtainSwitch2.getType()
                || deviceTypeToken == ThingType.CurtainSwitch1New.getType()
                || deviceTypeToken == ThingType.CurtainSwitch2New.getType()
                || ThingType.AirPurifier.getType() == deviceTypeToken
                || ThingType.AirPurifier_BA400.getType() == deviceTypeToken
                || ThingType.AirPurifier_PO600.getType() == deviceTypeToken
                || ThingType.AirPurifier_PO800.getType() == deviceTypeToken)
    }

    fun sortListDeviceByName(listDevice: List<DeviceEntity>): MutableList<DeviceEntity> {
        // Vietnamese collation so accented names sort naturally
        val collatorInstance = Collator.getInstance(Locale("vi", "VN"))
        // sortedWith is stable, so devices whose names collate as equal keep their input order.
        // The result is a new list.
        return listDevice.sortedWith(compareBy(collatorInstance) { it.deviceName }).toMutableList()
    }

    fun getListDetailDevice(
        context: Context,
        deviceEntity: DeviceEntity,
        listArea: List<AreaEntity>? = null,
        isOwner: Boolean
    ): MutableList<DeviceDetailInfo> {
        // Builds the rows of the device detail menu in the order they are added, and each block
        // adds its rows only for the types it names. Example: a switch with no areas and no stored
        // gateway password gets edit name, type, status, history, home, scene list, automation
        // list, config, the seven hardware info rows, hardware version, model id and delete.
        val listDevicesInfo: MutableList<DeviceDetailInfo> = mutableListOf()
        // A stored gateway password is what enables the replace device row further down.
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        var bridgeTypeIr: String
        val deviceType = deviceEntity.deviceTypeToken ?: ""
        val isDisconnect = deviceEntity.isDisconnected
        // toggleIr holds the empty string for non-IR devices, so the later toggleIr == false test
        // can only succeed for IR devices whose isToggle is false.
        var toggleIr: Any?

        if (deviceType == ThingType.IrDevice.getType()) {
            toggleIr = deviceEntity.configurationGatewayClass.isToggle
        } else {
            toggleIr = ""
        }

        if (deviceType == ThingType.IrDevice.getType()) {
            bridgeTypeIr = deviceEntity.configurationGatewayClass.ir_type
                ?: ""

        } else {
            bridgeTypeIr = ""
        }

        Log.e(TAG, "deviceType $deviceType")
        Log.e(TAG, "isDisconnect $isDisconnect")

        // A firmware update outranks the connection state. A disconnected device reads
        // initializing when its MQTT status calls for it, and disconnected otherwise.
        val status = if (deviceEntity.isFirmUpdating) {
            context.getString(R.string.status_updating)
        } else if (isDisconnect) {
            if (deviceEntity.getStatusRealFromMQTT().isShowTextInitializing()) {
                context.getString(R.string.initializing)
            } else {
                context.getString(R.string.disconnected)
            }
        } else {
            context.getString(R.string.connected)
        }

        // Virtual devices label the EditName row edit device; every other type labels it edit
        // name.
        if (deviceType == ThingType.VirtualDevice.getType()) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.EditName.getMode(),
                    context.getString(R.string.edit_device), ""
                )
            )
        } else {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.EditName.getMode(),
                    context.getString(R.string.edit_name),
                    ""
                )
            )
        }
        listDevicesInfo.add(
            DeviceDetailInfo(
                DeviceInfo.TypeDevice.getMode(),
                context.getString(R.string.type_device),
                getDeviceTypeName(context, deviceEntity)
            )
        )
        listDevicesInfo.add(
            DeviceDetailInfo(
                DeviceInfo.DeviceStatus.getMode(),
                context.getString(R.string.device_status), status
            )
        )

        // isNotAirPurifier covers only the three purifier models, so the base AirPurifier type
        // still gets this row.
        if (isNotAirPurifier(deviceType)) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ActivityHistory.getMode(),
                    context.getString(R.string.activity_history), ""
                )
            )
        }
        // The power consumption row is for the SmartPlug token only, not VsmartPlug.
        if (deviceType == ThingType.SmartPlug.getType()) {
            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.Power.getMode(), context.getString(R.string.power_consumption), ""))
        }

        // The location row needs a non-empty area list and is withheld from gateways and the three
        // purifier models.
        if (!listArea.isNullOrEmpty() && ThingType.Gateway.getType() != deviceType && isNotAirPurifier(deviceType)
        ) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Location.getMode(),
                    context.getString(R.string.change_location), ""
                )
            )
        }

        listDevicesInfo.add(
            DeviceDetailInfo(
                DeviceInfo.HomeDevice.getMode(),
                context.getString(R.string.device_house),
                AppTokenManager.getInstance().getHomeName(context)
            )
        )

        // Replace is offered only to devices that are not virtual, IR or gateway, and only when a
        // gateway password is stored. VsmCamera is excluded, but Camera is not.
        if (ThingType.VirtualDevice.getType() != deviceType && ThingType.IrDevice.getType() != deviceType && ThingType.Gateway.getType() != deviceType) {
            if (!gatewayPw.isNullOrEmpty() && isNotAirPurifier(deviceType) && ThingType.VsmCamera.getType() != deviceType) {
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ReplaceDevice.getMode(),
                        context.getString(R.string.replace_device), ""
                    )
                )
            }
        }

        if (deviceType == ThingType.IrDevice.getType()) {
            // IR devices get the scene and automation rows only as non-toggle air conditioners.
            // TV, fan and other IR types get neither row.
            if ((bridgeTypeIr == "AC" || bridgeTypeIr == "Air Conditioner") && toggleIr == false) {
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ListScene.getMode(),
                        context.getString(R.string.list_scene), ""
                    )
                )
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ListAuto.getMode(),
                        context.getString(R.string.list_auto), ""
                    )
                )
            }
        } else {
            // Scene switches, curtain switches, purifiers and cameras get neither row. Sensors get
            // the automation row but not the scene row, since only the scene row is guarded by
            // isSensorDevice.
            if (!isSwitchScene(deviceType) && !isSwitchCurtainScene(deviceType) && !isAirPurifier(
                    deviceType
                ) && !isCamera(deviceType)
            ) {
                if (!isSensorDevice(deviceType))
                    listDevicesInfo.add(
                        DeviceDetailInfo(
                            DeviceInfo.ListScene.getMode(),
                            context.getString(R.string.list_scene), ""
                        )
                    )
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ListAuto.getMode(),
                        context.getString(R.string.list_auto), ""
                    )
                )
            }
        }

        // The config row goes to the thirteen types that isConfigDevice accepts.
        if (isConfigDevice(deviceType) && ThingType.Gateway.getType() != deviceType) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Config.getMode(),
                    context.getString(R.string.config_device), ""
                )
            )
        }

        // Both camera types get the six camera rows, ChangeWifi included.
        if (deviceType == ThingType.Camera.getType() || deviceType == ThingType.VsmCamera.getType()) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ConfigCameraRecordVideo.getMode(),
                    context.getString(R.string.camera_config_record), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ConfigCameraDevice.getMode(),
                    context.getString(R.string.camera_configuration_mode), ""
                )
            )

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.SettingScheduleWarningCamera.getMode()
                , context.getString(R.string.camera_setting_schedule_notifi), ""))

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.CameraResetDefaultConfig.getMode()
                , context.getString(R.string.camera_reset_default_configuration), ""))

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.ChangeWifi.getMode()
                , context.getString(R.string.change_wifi), ""))

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.CameraStorageSettings.getMode()
                , context.getString(R.string.camera_storage_setting), ""))

        }

        // The seven hardware info rows go to every type except virtual, IR and the three purifier
        // models, gateways included.
        if (ThingType.VirtualDevice.getType() != deviceType && ThingType.IrDevice.getType() != deviceType && isNotAirPurifier(deviceType)) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Serial.getMode(),
                    context.getString(R.string.serial_number), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Manufacture.getMode(),
                    context.getString(R.string.manufacturer),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.FirmwareVersion.getMode(),
                    context.getString(R.string.firmwave_version),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.DateProduce.getMode(),
                    context.getString(R.string.date_product), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.DateActive.getMode(),
                    context.getString(R.string.date_active), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.MacAddress.getMode(),
                    context.getString(R.string.mac_address_without_colon),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Guarantee.getMode(),
                    context.getString(R.string.guarantee_info),
                    ""
                )
            )
        }

        // Gateways get ChangeWifi here; cameras got the same row in the camera block above.
        if (ThingType.Gateway.getType() == deviceType) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ChangeWifi.getMode(),
                    context.getString(R.string.change_wifi), ""
                )
            )
        }

        if (ThingType.VirtualDevice.getType() != deviceType && ThingType.IrDevice.getType() != deviceType && isNotAirPurifier(deviceType)) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.HardwareVersion.getMode(),
                    context.getString(R.string.hardware_version),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ModelId.getMode(),
                    context.getString(R.string.model_id), ""
                )
            )
        }

        // Delete is offered for every non-gateway device, and for a gateway only when isOwner is
        // true. Its title is left empty.
        if (ThingType.Gateway.getType() != deviceType || (ThingType.Gateway.getType() == deviceType && isOwner)
        ) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Delete.getMode(),
                    "", ""
                )
            )
        }
        return listDevicesInfo
    }

    private fun isNotAirPurifier(deviceType: String): Boolean {
        // True for any type except the three purifier models.
        return ThingType.AirPurifier_BA400.getType() != deviceType
                && ThingType.AirPurifier_PO600.getType() != deviceType
                && ThingType.AirPurifier_PO800.getType() != deviceType
    }

    private fun isValidImage(url: String?): Boolean {
        // Decides whether a shown URL also gets a colour filter: only URLs that contain .png and
        // no space count as valid.
        return !url.isNullOrEmpty() && !url.contains(" ") && url.contains(".png")
    }

    fun isXiaomiDevice(device: DeviceEntity?): Boolean {
        // True only for the four generic types. A null device or a null or empty token is false.
        val deviceType = device?.deviceTypeToken ?: ""
        if (deviceType.isEmpty()) return false
        return deviceType == ThingType.XiaomiGeneric1.type
                || deviceType == ThingType.XiaomiGeneric2.type
                || deviceType == ThingType.XiaomiGeneric3.type
                || deviceType == ThingType.XiaomiGeneric4.type
    }

    fun isXiaomiCleanDevice(device: DeviceEntity?): Boolean {
        // Reads uid from the gateway configuration map, not the type token. A uid that contains
        // the XiaomiCleanRobot type text anywhere counts; a missing or empty uid is false.
        val deviceType = AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "uid")
        if (deviceType.isNullOrEmpty()) return false
        return deviceType.contains(ThingType.XiaomiCleanRobot.type)
    }

    // The role account holds Base64 of "user:password" for the MQTT login.
    fun decryptMqttAccount(listRole: List<RoleModel>?, homeToken: String): MqttUserData {
        // Uses the first role whose resToken equals homeToken, Base64-decodes its account and
        // splits it at colons into user and password. Any missing piece gives an empty
        // MqttUserData. Base64.decode throws IllegalArgumentException on malformed input, and
        // nothing here catches it.
        if (listRole.isNullOrEmpty()) return MqttUserData()
        var listRoleEncode = listRole.filter { (it.resToken ?: "") == homeToken }.toMutableList()
        if (listRoleEncode.isEmpty()) return MqttUserData()

        // Only the first matching role is read; any further roles for the same home are ignored.
        var accountToken = listRoleEncode[0].account ?: ""
        if (accountToken.isEmpty()) return MqttUserData()
        else {
            val data = Base64.decode(accountToken, Base64.DEFAULT)
            val decodedString = String(data, Charsets.UTF_8)
            if (decodedString.isEmpty()) return MqttUserData()

            // Only the first two parts are used. Example: u:p gives user u and password p; u:p:q
            // also gives password p; a text without a colon gives an empty MqttUserData.
            val parts = decodedString.split(":")
            if (parts.size > 1) {
                val user = parts[0]
                val pass = parts[1]
                return MqttUserData(user, pass)
            }
            return MqttUserData()
        }
    }

    fun getStateBattery(process: Float): BatteryStatus {
        // The ranges share their endpoints and when takes the first match, so a boundary value
        // falls into the lower band. Example: 20 is VeryLow, 40 is Low and 100 is Full; anything
        // below 0, above 100 or NaN is Error.
        return when (process.toDouble()) {
            in 0.0..20.0 -> BatteryStatus.VeryLow
            in 20.0..40.0 -> BatteryStatus.Low
            in 40.0..60.0 -> BatteryStatus.Normal
            in 60.0..80.0 -> BatteryStatus.High
            in 80.0..100.0 -> BatteryStatus.Full
            else -> BatteryStatus.Error
        }
    }

    fun getListDeviceExecFailed(data: Map<String, String>): List<String> {
        // Collects the keys whose value is anything but the exact text SUCCESS, in the input map's
        // iteration order. mutableMapOf keeps insertion order. Example: {a: SUCCESS, b: FAILED, c:
        // success} gives [b, c].
        val builder = mutableMapOf<String, String>()
        for ((key, value) in data) {
            if (value != "SUCCESS") {
                builder[key] = value
            }
        }
        return builder.keys.toMutableList()
    }

    fun getMessageNotifyAuto(context: Context, item: NotificationModel?): String {
        // A null item or a null message falls back to the default warning text. An empty message
        // is returned unchanged.
        return item?.message ?: context.getString(R.string.msg_warning_default)
    }


    /**
     * Each ordinal equals its code here and in SmokeState and MotionState. DoorState, IrobotState
     * and XiaomiCleanState break that pattern, so converting by ordinal picks the wrong entry
     * there.
     */
    enum class WaterState(val code: Int) {
        Unknown(0),
        Leak(1),
        Normal(2)
    }

    enum class SmokeState(val code: Int) {
        Unknown(0),
        Fire(1),
        Normal(2)
    }

    /**
     * Open is declared before Close but has code 2, while Close has code 1. Example: code 1 means
     * Close, yet ordinal 1 is Open.
     */
    enum class DoorState(val code: Int) {
        Unknown(0),
        Open(2),
        Close(1)
    }

    enum class MotionState(val code: Int) {
        Unknown(0),
        MotionDetect(1),
        NoMotion(2);
    }

    /**
     * Unknown is declared last with code 0; every other code equals its ordinal plus one.
     * XiaomiCleanState follows the same layout.
     */
    enum class IrobotState(val code: Int) {
        On(1),
        Off(2),
        Dock(3),
        Clean(4),
        Unknown(0)
    }

    enum class XiaomiCleanState(val code: Int) {
        On(1),
        Off(2),
        Dock(3),
        Unknown(0)

    }

    /**
     * The property getter is renamed to mode on the JVM so that it does not clash with the
     * explicit getMode() below. Java callers can use either one.
     */
    enum class GatewayCheckMode(@get:JvmName("mode") val mode: Int) {
        Normal(1),
        Reconnect(2),
        Replace(3);
        fun getMode() = mode
    }

    /**
     * The modes are the texts 1, 2 and 3, not numbers.
     */
    enum class DeviceState(val mode: String) {
        Create("1"),
        Update("2"),
        Delete("3")
    }

    /**
     * Row counts one to five, each equal to its ordinal plus one.
     */
    enum class ROW_SIZE(@get:JvmName("row") val row: Int) {
        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5);
        fun getRow() = row
    }

    /**
     * The mode numbers identify the detail rows built by getListDetailDevice. They are not
     * contiguous: 26 to 31 belong to CameraInfo, so the two enums share no number.
     */
    enum class DeviceInfo(@get:JvmName("mode") val mode: Int) {
        Delete(0),
        EditName(1),
        Location(2),
        ReplaceDevice(3),
        ListScene(4),
        ListAuto(5),
        Power(6),
        ActivityHistory(7),
        Manufacture(8),
        Model(9),
        Serial(10),
        FirmwareVersion(11),
        Guarantee(12),
        Config(13),
        ChangeWifi(14),
        DateProduce(15),
        DateActive(16),
        MacAddress(17),
        ConfigDisplay(18),
        ConfigAqi(19),
        TypeDevice(20),
        DeviceStatus(21),
        HardwareVersion(22),
        ModelId(23),

        ConfigCameraRecordVideo(24),
        ConfigCameraDevice(25),
        SettingScheduleWarningCamera(32),
        CameraResetDefaultConfig(33),
        HomeDevice(34),
        CameraStorageSettings(35),
        Battery(36),
        Wifi(37),
        Online(38),
        Name(39),
        Lock(40);
        fun getMode() = mode
    }

    /**
     * Uses 26 to 31, the numbers that DeviceInfo skips.
     */
    enum class CameraInfo(@get:JvmName("mode") val mode: Int) {
        DeviceSettings(26),
        Snapshot(27),
        Video(28),
        RemotePlayback(29),
        Notification(30),
        WifiConfig(31);
        fun getMode() = mode
    }

    /**
     * The version texts are v1 to v3, each also reachable through getVersion().
     */
    enum class BleVersion(@get:JvmName("version") val version: String) {
        Version1("v1"),
        Version2("v2"),
        Version3("v3");
        fun getVersion() = version
    }

    /**
     * The first three fragments are wrapped in underscores; the purifier fragments are bare model
     * prefixes.
     */
    enum class BleNameFilter(val nameFilter: String) {
        IR("_IR_"),
        SmartPlug("_PL_"),
        Environment("_EN_"),
        AirPurifier_BA400("BA4"),
        AirPurifier_PO600("PO6"),
        AirPurifier_PO800("PO8"),
    }

    /**
     * Returned by getStateBattery; Error covers values outside 0 to 100 and NaN.
     */
    enum class BatteryStatus {
        Full, High, Normal, Low, VeryLow, Error
    }

    // deviceType value of an assignment entry, which is not a device of its own
    const val ASSIGNMENT_ID = "assignment_id"
    /**
     * Compared case-insensitively by isMiniNode.
     */
    private const val MINI_NODE = "mini_node"

    // A device is valid when its type is one that is saved as a device
    fun isDeviceValid(entity: DeviceEntity) = isValidDeviceSave(entity.deviceTypeToken)

    /**
     * A null zigbeeType gives false.
     */
    fun isMiniNode(zigbeeType: String?) = MINI_NODE.equals(zigbeeType, ignoreCase = true)

    // OTA state of one device: its sub state and its progress in percent
    class DeviceObject(val device: DeviceEntity, var state: String?, var progress: String?)

    /**
     * Mind the argument order: subState becomes state, and the Int progress is stored as its
     * decimal text, for example 45 as "45".
     */
    fun getDeviceObject(entity: DeviceEntity, progress: Int, subState: String?) =
        DeviceObject(entity, subState, progress.toString())
}
