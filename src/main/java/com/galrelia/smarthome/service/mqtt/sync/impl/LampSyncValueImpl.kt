/*
 * Tracks a lamp's on state, disconnect flag and two colours from MQTT messages for three light
 * device types. isDeviceSupport binds the device, restores the colours from the saved LampSave and
 * enables handling. handleSaveValue then routes refresh messages to handleRefreshValue and handles
 * measurement and registration messages itself. Each path ends in saveValue, which rebuilds a
 * LampSave from the fields and passes it to saveAll.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import android.graphics.Color
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.device.LampService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.LampSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

class LampSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    private var isDisconnected = false
    /**
     * Both colours start at -123456 and fall back to it when the saved entry holds no colour.
     */
    private var mColorPick = -123456
    private var mColorDisplay = -123456
    private var mIsActive = false

    init {
        mIsActive = true
    }

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) {
            return false
        }
        // Without a device list the view model resolves the token; otherwise the first matching
        // list entry is used.
        if (mListDevices == null) {
            if (mDeviceViewModel == null) {
                return false
            }
            val device = mDeviceViewModel!!.getDevice(deviceToken) ?: return false
            mDevice = device
        } else {
            val list = mListDevices!!
                .filter { element -> element?.deviceToken == deviceToken }
                .toMutableList()
            if (list.isEmpty()) {
                return false
            }
            mDevice = list[0]
        }
        val type = mDevice?.deviceTypeToken ?: ""
        if (type != ThingType.LightPhilipsZigbee.type && type != ThingType.LightPhilips.type && type != ThingType.VinsmartRgbController.type) {
            return false
        }
        initMapData()
        initViewModel(mDevice)
        return true
    }

    /**
     * Restores only the two colours; the active and disconnect flags are not read back from the
     * save, so they start from true and false.
     */
    private fun initViewModel(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null || mMapState == null || mMapState!!.isEmpty()) {
            return
        }
        val deviceToken = deviceEntity.deviceToken ?: ""
        if (!mMapState!!.containsKey(deviceToken)) {
            return
        }
        try {
            val save = if (mGson != null) mGson!!.fromJson(
                mMapState!![deviceToken],
                LampSave::class.java
            ) else null
            mColorPick = save?.colorForPick ?: -123456
            mColorDisplay = save?.colorDisplay ?: -123456
        } catch (e: JsonSyntaxException) {
            LogUtils.e(e.message)
        }
        // isInitDone is set even after a JSON error, but not when the map has no entry for the
        // token, so such a device ignores every message.
        isInitDone = true
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        if (!isInitDone) {
            return
        }
        if (info == null || mDevice == null) {
            return
        }
        val type = DeviceUtils.getTypeMeasureOrState(info)
        if (type == "refresh") {
            handleRefreshValue(info)
            return
        }
        if (type == "DeviceMeasurement") {
            val valueBrightness = AppUtils.getValueFromKey(info.valuesHash, "itemState") ?: ""
            // An empty itemState returns early without saving anything.
            if (TextUtils.isEmpty(valueBrightness)) return
            mIsActive = LampService.isLampActive(valueBrightness)
            if (mIsActive) {
                try {
                    // itemState is read as hue, saturation percent and value percent. For example
                    // "120,50,80" gives HSV (120, 0.5, 0.8) for the display colour, and the pick
                    // colour reuses hue and saturation with value forced to 1. Fewer than three
                    // parts leave both colours as they were.
                    val arrayHSV = valueBrightness.split(",")
                    if (arrayHSV.size > 2) {
                        val hsv = FloatArray(3)
                        hsv[0] = arrayHSV[0].toFloat()
                        hsv[1] = arrayHSV[1].toFloat() / 100
                        hsv[2] = arrayHSV[2].toFloat() / 100
                        mColorDisplay = Color.HSVToColor(hsv)
                        hsv[2] = 1f
                        mColorPick = Color.HSVToColor(hsv)
                    }
                } catch (e: Exception) {
                    LogUtils.e("Parse color error")
                }
            }
        }
        if (type == "RegisterDevice") {
            val isActive = DeviceUtils.isDeviceActive(info)
            // When the activity flag is missing the method returns before saving.
            isDisconnected = if (isActive != null) !isActive else return
        }
        saveValue()
    }

    private fun handleRefreshValue(info: MqttMsgInfo) {
        val valuesHash = info.valuesHash
        if (valuesHash == null || valuesHash.isEmpty()) {
            return
        }
        val save = LampSave()
        val statusLight = AppUtils.getValueFromKey(valuesHash, "status")
        // A missing status counts as ONLINE, so only an explicit other value marks the lamp
        // disconnected.
        isDisconnected = !(statusLight ?: "ONLINE").equals("ONLINE")
        for ((key, value) in valuesHash) {
            if (key.endsWith("_switch")) {
                // Any value other than exactly "ON" turns the lamp off.
                mIsActive = value.equals("ON")
            }
            if (key.endsWith("_color")) {
                val valueStr = value
                // A value that parses as a number leaves the colours alone. Only non-numeric
                // strings longer than three characters are tried as HSV, using the same conversion
                // as the measurement path.
                try {
                    save.br = java.lang.Float.valueOf(valueStr).toInt()
                } catch (ignored: NumberFormatException) {
                    if (valueStr.length > 3) {
                        try {
                            val arrayHSV = valueStr.split(",")
                            if (arrayHSV.size > 2) {
                                val hsv = FloatArray(3)
                                hsv[0] = arrayHSV[0].toFloat()
                                hsv[1] = arrayHSV[1].toFloat() / 100
                                hsv[2] = arrayHSV[2].toFloat() / 100
                                mColorDisplay = Color.HSVToColor(hsv)
                                hsv[2] = 1f
                                mColorPick = Color.HSVToColor(hsv)
                            }
                        } catch (e: Exception) {
                            LogUtils.e("Parse color light error")
                        }
                    }
                }
            }
        }
        saveValue()
    }

    private fun saveValue() {
        if (mGson == null || mMapState == null) {
            return
        }
        val deviceToken = mDevice?.deviceToken ?: return
        val build = LampSave(mColorPick, mColorDisplay)
        build.isActive = mIsActive
        build.isDisconnect = isDisconnected
        saveAll(deviceToken, build)
    }
}
