/*
 * Keeps a cached state (brightness, on/off, disconnected) for one dimmer device and updates it
 * from incoming MQTT messages. isDeviceSupport must run first: it finds the device by token and,
 * for the dimmer type, loads any saved state for it from the shared JSON map. handleSaveValue does
 * nothing until that load sets isInitDone. After that, each refresh, measurement or registration
 * message updates the fields, and saveValue writes them back through saveAll.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.VibAndLed
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.DimmerSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.util.Locale

class DimmerSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {

    private var isDisconnected = false
    private var mBrightness = 0
    private var isActived = true

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty())
            return false
        // When a device list is present only it is searched, and the first entry with a matching
        // token wins; the view model is asked only when the list is null.
        mDevice = if (mListDevices != null) {
            val filters = mListDevices!!.filter { e -> e?.deviceToken == deviceToken }
            if (filters.isEmpty()) return false
            filters[0]
        } else {
            mDeviceViewModel?.getDevice(deviceToken) ?: return false
        }

        val typeToken = mDevice?.deviceTypeToken ?: ""
        val isSupport = typeToken == ThingType.VinSmartDimmer.type

        if (isSupport) {
            initMapData()
            initViewModel(mDevice)
        }

        return isSupport
    }

    private fun initViewModel(device: DeviceEntity?) {
        device ?: return
        // isInitDone stays false when no saved state exists for this token, so handleSaveValue
        // ignores every later message for the device.
        if (mMapState.isNullOrEmpty()) return
        val deviceToken = device.deviceToken ?: ""
        if (!mMapState!!.containsKey(deviceToken))
            return
        try {
            val save = mGson?.fromJson(
                mMapState!![deviceToken],
                DimmerSave::class.java
            )
                ?: return
            mBrightness = save.brightness
            // Fields missing from the saved JSON fall back to active and connected.
            isActived = save.isActive ?: true
            isDisconnected = save.isDisconnect ?: false
        } catch (e: JsonSyntaxException) {
            LogUtils.e(e.message)
        }
        // Also reached after a parse error, so a malformed saved entry leaves the defaults
        // (brightness 0, active, connected) in place.
        isInitDone = true
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {

        if (!isInitDone) return
        if (info == null || mDevice == null)
            return

        val valueHash = info.valuesHash
        val itemState = AppUtils.getValueFromKey(valueHash, "itemState")
            ?: ""

        val measureMentType = DeviceUtils.getTypeMeasureOrState(info)
        if ("refresh" == measureMentType) {
            // A refresh copies the whole parsed dimmer state and saves it; a null active flag
            // keeps the previous value, and if no state can be parsed nothing changes.
            mHandleStateService?.getDimmerState(info)?.let {
                val active = it.isActive
                if (active != null) {
                    isActived = active
                }
                isDisconnected = it.isDisconnect!!
                mBrightness = it.brightness
                saveValue()
                return
            }
            return
        } else if ("DeviceMeasurement" == measureMentType) {
            // Every key is tested against the same itemState. A key containing _switch sets on or
            // off from ON or OFF. Led and Vib keys are checked before _dimmer, so such a key is
            // never read as brightness. A _dimmer key parses the value as a float and truncates
            // it, so "45.7" gives 45.
            for ((entryKey) in valueHash) {
                val key = entryKey ?: ""
                if (key.contains("_switch")) {
                    if (itemState.contains("ON")) {
                        isActived = true
                    }
                    if (itemState.contains("OFF")) {
                        isActived = false
                    }
                }
                if (key.contains(VibAndLed.Led.value.lowercase(Locale.getDefault()))) {

                } else if (key.contains(
                        VibAndLed.Vib.value.lowercase(Locale.getDefault())
                    )
                ) {
                } else if (key.contains("_dimmer")) {
                    try {
                        mBrightness = itemState.toFloat().toInt()
                    } catch (e: Exception) {
                        LogUtils.e("Brightness dimmer wrong fomat")
                    }
                }
            }
        } else if ("RegisterDevice" == measureMentType) {

            // A registration message without an active flag returns without saving; otherwise
            // disconnected becomes its inverse.
            isDisconnected = !(DeviceUtils.isDeviceActive(info) ?: return)
        }
        saveValue()
    }

    private fun saveValue() {

        // Without the Gson instance or the state map nothing is written.
        if (mGson == null || mMapState == null) return

        val deviceToken = mDevice?.deviceToken ?: return
        val dimmerSave = DimmerSave()
        dimmerSave.isActive = isActived
        dimmerSave.isDisconnect = isDisconnected
        dimmerSave.brightness = mBrightness
        saveAll(deviceToken, dimmerSave)
    }
}
