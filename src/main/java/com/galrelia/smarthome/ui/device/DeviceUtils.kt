package com.galrelia.smarthome.ui.device

import android.view.View
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.utils.AppUtils
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject

object DeviceUtils {
    private var newCameraFragment: WeakReference<NewCameraFragment>? = null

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

    const val DEVICE_MEASUREMENT = "DeviceMeasurement"
    const val REGISTER_DEVICE = "RegisterDevice"

    // constant refresh topic
    const val PAYLOAD_UPDATE = "update_item"
    const val REFRESH_DEVICE = "refresh"
    const val REFRESH_ALL = "refresh_all"

    const val TYPE_REFRESH_ALL = "RefreshAllResult"

    private var mGson: Gson = Gson()

    // check device is active
    @JvmOverloads
    fun isDeviceActive(data: Any?, hasGateway: Boolean = true): Boolean? {
        if (data == null) return false

        // Any non-null value that is not an MqttMsgInfo throws ClassCastException here, so callers
        // must pass only MqttMsgInfo or null.
        val info = data as MqttMsgInfo
        val type = getTypeMeasureOrState(info)
        val hashData = info.valuesHash
        when (type) {
            DEVICE_MEASUREMENT -> {
                if (!hasGateway) {
                    // without a gateway the power state is read from the "power" or "value" item
                    for (entry in hashData.entries) {
                        val key = entry.key
                        val v = entry.value
                        if (key.endsWith("power")) {
                            // The first matching key in the map's iteration order decides the
                            // result; only the exact text "ON" counts as on.
                            return v == "ON"
                        } else if (key.endsWith("value")) {
                            try {
                                val json = JSONObject(v).getJSONObject("values")
                                val state = json.getString("power")
                                return if (state != null) state.contains("ON") else null
                            } catch (ignored: Exception) {
                            }
                            // Only reached when the JSON item fails to parse or lacks "values" or
                            // "power" (getString throws rather than returning null), so a bad
                            // value item ends the search with null even if a later key ends with
                            // "power".
                            break
                        }
                    }
                    return null
                }
                val value = AppUtils.getValueFromKey(hashData, "itemState") ?: ""
                // A missing or empty itemState gives null before any mute, IR or pwr item is
                // looked at.
                if (value.isEmpty()) return null
                for (item in hashData) {
                    val key: String = item.key
                    val v = item.value
                    // a mute item reports the inverse of the power state
                    if (key.endsWith("_mute")) {
                        // Any other itemState falls through to the later item checks and the final
                        // ON/OFF test.
                        if (value == "ON") return false
                        if (value == "OFF") return true
                    }
                    // IR command item
                    if (key.endsWith("ircommand")) {
                        // An IR command counts as active unless its text contains "OFF" anywhere.
                        return !v.contains("OFF")
                    }
                    // power item reported as a number
                    if (key.endsWith("pwr")) return v.equals("1.0")
                }
                // check value = ON/OFF
                return if (value == "ON") true else if (value == "OFF") false else null
            }

            REGISTER_DEVICE -> {
                val status = AppUtils.getValueFromKey(hashData, "status") ?: ""
                // Only the exact text "ONLINE" is active; a missing status gives false.
                return status == "ONLINE"
            }

            else -> return false
        }
    }

    fun getStateDimmer(info: MqttMsgInfo?): String {
        if (info == null) return DEVICE_NO_CHANGE
        val type = getTypeMeasureOrState(info)
        // A null message gives DEVICE_NO_CHANGE, but a message with no values gives an empty
        // string.
        val dataHash = info.valuesHash ?: return ""
        AppUtils.getValueFromKey(dataHash, "itemState")

        if (DEVICE_MEASUREMENT == type) {
            for ((key, reportValue) in dataHash) {
                val valueLowerCase = key.lowercase(Locale.getDefault())
                // The dimmer match ignores case, but "_switch" must match case exactly.
                if (valueLowerCase.contains(DIMMER_NAME) && key.contains("_switch")) {
                    // ON is tested first, so a value containing both ON and OFF reads as active.
                    if (reportValue.contains("ON")) return DEVICE_ACTIVE
                    if (reportValue.contains("OFF")) return DEVICE_OFF
                }
            }
        }
        return DEVICE_NO_CHANGE
    }

    fun getStateRgb(info: MqttMsgInfo?): String {
        if (info == null) return DEVICE_NO_CHANGE
        val type = getTypeMeasureOrState(info)
        val dataHash = info.valuesHash ?: return ""
        AppUtils.getValueFromKey(dataHash, "itemState")

        if (DEVICE_MEASUREMENT == type) {
            for ((key, reportValue) in dataHash) {
                val valueLowerCase = key.lowercase(Locale.getDefault())
                // The rgb match ignores case, but "_switch" must match case exactly; ON wins over
                // OFF.
                if (valueLowerCase.contains(RGB_NAME) && key.contains("_switch")) {
                    if (reportValue.contains("ON")) return DEVICE_ACTIVE
                    if (reportValue.contains("OFF")) return DEVICE_OFF
                }
            }
        }
        return DEVICE_NO_CHANGE
    }


    fun createInitCommand(device: DeviceEntity): Command {
        val deviceTypeToken = device.deviceTypeToken ?: ""
        // Device types not matched below keep null command values.
        val command = Command("", "", null)
        // A missing or unknown ir_type falls back to "POWER OFF"; only air conditioners use plain
        // "OFF".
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
        if (deviceTypeToken == ThingType.LightPhilipsZigbee.type || deviceTypeToken == ThingType.LightPhilips.type) {
            command.commandValues = CommandValues("", "OFF", null)
        }
        if (deviceTypeToken == ThingType.VinsmartRgbController.type) {
            command.commandValues = CommandValues("", "OFF", null)
        }
        if (deviceTypeToken == ThingType.Curtain1.type || deviceTypeToken == ThingType.Curtain1New.type) {
            // Curtains are sent position "0" rather than an ON/OFF text.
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

    fun getRealIconUrl(
        deviceIconType: String,
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String {
        // Any type other than "2D" or "1D" resolves as 3D here, while displayDeviceIcon falls back
        // to 2D.
        return when (deviceIconType) {
            "2D" -> getRealIconUrl2D(device, listDeviceType, iconDeviceTypes)
            "1D" -> getRealIconUrl1D(device, listDeviceType, iconDeviceTypes)
            else -> getRealIconUrl3D(device, listDeviceType, iconDeviceTypes)
        }
    }

    @JvmOverloads
    fun displayDeviceIcon(
        deviceIconType: String,
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView,
        isActive: Boolean = true,
        w: Int = 120,
        h: Int = 120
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
        w: Int = 120,
        h: Int = 120
    ) {
        when (deviceIconType) {
            "3D" -> {
                displayDeviceIcon3D(device, listDeviceType, iconDeviceTypes, deviceAva, isActive, w, h)
                // A null background view is left untouched.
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
}
