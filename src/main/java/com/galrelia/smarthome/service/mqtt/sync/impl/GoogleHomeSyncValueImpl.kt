/*
 * Keeps a Google Home device's active flag, disconnect flag and volume in step with incoming MQTT
 * messages. isDeviceSupport has to run first: it binds the device for a token, restores the last
 * saved GoogleHomeSave from the state map and marks initialisation done. handleSaveValue then
 * updates the three fields from refresh, measurement or registration messages and writes them back
 * through saveValue, so the fields hold the state shared between calls.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.GoogleHomeSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

class GoogleHomeSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    private var isActived = false
    private var isDisconnected = false
    private var mVolume = 0

    init {
        isActived = true
    }

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) {
            return false
        }
        // Without a device list the view model resolves the token; otherwise the first list entry
        // with that token is used, so duplicate tokens resolve to the earliest one.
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
        if ((mDevice?.deviceTypeToken ?: "") != ThingType.GoogleHome.type) {
            return false
        }
        // initViewModel reads mMapState, so it runs after initMapData.
        initMapData()
        initViewModel(mDevice)
        return true
    }

    private fun initViewModel(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null || mMapState == null || mMapState!!.isEmpty()) {
            return
        }
        val deviceToken = deviceEntity.deviceToken ?: ""
        if (!mMapState!!.containsKey(deviceToken)) {
            return
        }
        // Malformed stored JSON is only logged: the fields keep their defaults (active, connected,
        // volume 0) and initialisation still counts as done.
        try {
            val gson = mGson ?: return
            val save = gson.fromJson(
                mMapState!![deviceToken],
                GoogleHomeSave::class.java
            ) ?: return
            mVolume = save.volume
            isActived = save.isActive ?: true
            isDisconnected = save.isDisconnect ?: false
        } catch (e: JsonSyntaxException) {
            LogUtils.e(e.message)
        }
        isInitDone = true
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        // Messages are ignored until initViewModel has found a saved entry for this device.
        if (!isInitDone) {
            return
        }
        if (info == null || mDevice == null) {
            return
        }
        val valuesHash = info.valuesHash ?: return
        val valueBrightness = AppUtils.getValueFromKey(valuesHash, "itemState") ?: ""
        val type = DeviceUtils.getTypeMeasureOrState(info)
        if (type == "refresh") {
            val googleHomeState = mHandleStateService?.getGoogleHomeState(info) ?: return
            val active = googleHomeState.isActive
            // A refresh without an active flag keeps the previous value, and this path saves and
            // returns on its own.
            if (active != null) {
                isActived = active
            }
            isDisconnected = googleHomeState.isDisconnect!!
            mVolume = googleHomeState.volume
            saveValue()
            return
        }
        if (type == "DeviceMeasurement") {
            // Keys are matched by suffix, so one message can update both mute and volume from the
            // same itemState value. For a _mute key, "ON" sets active and "OFF" clears it; a value
            // containing both ends up inactive because the OFF check runs last.
            for ((key) in valuesHash) {
                if (key.endsWith("_mute")) {
                    if (valueBrightness.contains("ON")) {
                        isActived = true
                    }
                    if (valueBrightness.contains("OFF")) {
                        isActived = false
                    }
                }
                if (key.endsWith("_command")) {
                    try {
                        // Parsed as a float and then truncated, so "42.7" gives volume 42; an
                        // unparsable value leaves the volume unchanged.
                        mVolume = java.lang.Float.valueOf(valueBrightness).toInt()
                    } catch (e: Exception) {
                        LogUtils.e("Brightness dimmer wrong fomat")
                    }
                }
            }
        } else if (type == "RegisterDevice") {
            // A registration message with no activity flag returns without saving; other message
            // types fall through and save the unchanged state.
            isDisconnected = !(DeviceUtils.isDeviceActive(info) ?: return)
        }
        saveValue()
    }

    private fun saveValue() {
        if (mGson == null || mMapState == null) {
            return
        }
        val deviceToken = mDevice?.deviceToken ?: return
        val build = GoogleHomeSave()
        build.isActive = isActived
        build.isDisconnect = isDisconnected
        build.volume = mVolume
        saveAll(deviceToken, build)
    }
}
