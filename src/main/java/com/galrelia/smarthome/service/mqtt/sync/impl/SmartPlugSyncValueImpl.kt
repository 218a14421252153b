/*
 * Tracks whether one smart plug is switched on and whether it is disconnected, and persists both
 * as a SmartPlugSave through saveAll. isDeviceSupport accepts only the XiaomiPlug and VsmartPlug
 * types, then calls initMapData and restores the saved flags from mMapState, which sets
 * isInitDone. For each message, handleSaveValue reads the gateway password to choose the handling
 * path, updates the flags and calls saveValue. Until initialisation finishes, it does nothing.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.SmartPlugSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

class SmartPlugSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    private var isActived: Boolean = false
    private var isDisconnected: Boolean = false

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) return false
        // As for sensors, an existing list without a match returns false without trying the view
        // model.
        mDevice = mListDevices?.filter { it?.deviceToken == deviceToken }?.let {
            if (it.isEmpty()) return false
            it[0]
        } ?: run { mDeviceViewModel?.getDevice(deviceToken) } ?: return false

        val type = mDevice?.deviceTypeToken ?: ""
        if (!(type == ThingType.XiaomiPlug.type || type == ThingType.VsmartPlug.type)) return false
        initMapData()
        initViewModel(mDevice)
        return true
    }

    private fun initViewModel(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null) return
        if (mMapState.isNullOrEmpty()) return
        val deviceToken = deviceEntity.deviceToken ?: ""
        if (mMapState!!.containsKey(deviceToken)) {
            try {
                // A null mGson returns here before isInitDone is set, which leaves the plug
                // uninitialised.
                val data = mGson?.fromJson(mMapState!![deviceToken], SmartPlugSave::class.java) ?: return
                // Missing saved values default to on and connected, though the fields start as
                // off.
                isActived = data.isActive ?: true
                isDisconnected = data.isDisconnect ?: false
            } catch (e: JsonSyntaxException) {
                LogUtils.e(e.message)
            }

            isInitDone = true
        }
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        if (!isInitDone) {
            return
        }

        if (info == null || mDevice == null) return
        val valuesHash = info.valuesHash ?: return
        // itemState is read once and applied to every matching key. When it is absent it is empty,
        // which matches neither ON nor OFF and leaves the flag as it was.
        val itemState = AppUtils.getValueFromKey(valuesHash, "itemState") ?: ""
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(mActivity)

        // Without a gateway password every message is handled as a refresh
        val type = if (gatewayPw.isNullOrEmpty()) "refresh" else DeviceUtils.getTypeMeasureOrState(info)
        if (type == "refresh") {
            mHandleStateService?.getSmartPlugState(info)?.let { state ->
                state.isActive?.let { isActive ->
                    this.isActived = isActive
                }
                // With no gateway password the plug is always recorded as connected.
                if (gatewayPw.isNullOrEmpty()) {
                    isDisconnected = false
                } else {
                    isDisconnected = state.isDisconnect!!
                }
                saveValue()
            }
            return
        }

        if (type == "DeviceMeasurement") {
            for (item in valuesHash.entries) {
                val key = item.key
                // This suffix match is case-sensitive.
                if (key.endsWith("plug1_state") || key.endsWith("switch")) {
                    val value = itemState
                    if (value.contains("ON")) {
                        this.isActived = true
                    }

                    // OFF is checked after ON, so a value containing both ends up off.
                    if (value.contains("OFF")) {
                        this.isActived = false
                    }
                }
            }
        } else if (type == "RegisterDevice") {
            DeviceUtils.isDeviceActive(info)?.let {
                this.isDisconnected = !it
            } ?: return
        }
        // Measurement messages without a matching key, and unknown types, still save the unchanged
        // flags.
        saveValue()
    }

    private fun saveValue() {
        if (mGson == null) return
        if (mMapState == null) return
        val deviceToken = mDevice?.deviceToken ?: return
        val smartPlugSync = SmartPlugSave()
        smartPlugSync.isActive = isActived
        smartPlugSync.isDisconnect = isDisconnected
        LogUtils.d("Smartplug: ${mDevice?.deviceName ?: ""} state: $isActived, status: $isDisconnected")
        saveAll(deviceToken, smartPlugSync)
    }
}
