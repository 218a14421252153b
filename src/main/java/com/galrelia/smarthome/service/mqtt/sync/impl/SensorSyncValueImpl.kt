/*
 * Keeps one sensor's active flag, state code, battery text and disconnect flag, and persists them
 * as a SensorSave through saveAll. isDeviceSupport must run first: it resolves the device by
 * token, and for a valid sensor type it calls initMapData and then restores the fields from the
 * saved JSON in mMapState, which sets isInitDone. Until isInitDone is set, handleSaveValue ignores
 * every message. After that it updates the fields according to the MQTT message type and calls
 * saveValue to write the snapshot back.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.SensorSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils

class SensorSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    private var mIsActive: Boolean = true
    private var mState: Int = 0
    private var mBattery = ""
    private var isDisconnected = false

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) return false
        // When mListDevices exists but holds no matching token, the method returns false at once.
        // The view model lookup is used only when the list itself is null.
        mDevice = mListDevices?.filter { it?.deviceToken == deviceToken }?.let {
            if (it.isEmpty()) return false
            it[0]
        } ?: run { mDeviceViewModel?.getDevice(deviceToken) } ?: return false

        val type = mDevice?.deviceTypeToken ?: ""
        return DeviceUtils.isValidDeviceSensor(type).also {
            if (it) {
                initMapData()
                initViewModel(mDevice)
            }
        }
    }

    private fun initViewModel(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null) return
        if (mMapState.isNullOrEmpty()) return
        val deviceToken = deviceEntity.deviceToken ?: ""
        // isInitDone is set only inside this branch, so a device with no saved entry, or with an
        // empty or null map, stays uninitialised and handleSaveValue drops its messages.
        if (mMapState!!.containsKey(deviceToken)) {
            try {
                val sensorSync: SensorSave? = mGson?.fromJson(mMapState!![deviceToken], SensorSave::class.java)
                // A saved entry without isActive counts as active.
                mIsActive = sensorSync?.isActive ?: true
                // State: 1 = active, 2 = inactive; left unchanged when nothing was saved
                sensorSync?.isActive?.let {
                    mState = if (it) {
                        1
                    } else {
                        2
                    }
                }

                isDisconnected = sensorSync?.isDisconnect ?: false
                mBattery = sensorSync?.battery ?: ""
            } catch (e: JsonSyntaxException) {
                LogUtils.e(e.message)
            }

            // This is set even after a JsonSyntaxException, in which case the fields keep their
            // defaults.
            isInitDone = true
        }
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
            mHandleStateService?.getSensorState(info)?.let { sensorSync ->
                sensorSync.isActive?.let { isActive ->
                    mIsActive = isActive
                    mState = if (mIsActive) {
                        1
                    } else {
                        2
                    }
                }
                isDisconnected = sensorSync.isDisconnect!!
                // An empty battery string keeps the previous value.
                sensorSync.battery!!.let {
                    if (it.isNotEmpty()) {
                        mBattery = it
                    }
                }
                saveValue()
            }
            return
        }

        if (type == "DeviceMeasurement") {
            // If the activity flag can't be read, the whole message is dropped: there is no
            // battery update and no save.
            DeviceUtils.isDeviceActive(info)?.let {
                mIsActive = it
                mState = if (mIsActive) {
                    1
                } else {
                    2
                }
            } ?: return

            val valuesHash = info.valuesHash ?: return
            for (item in valuesHash.entries) {
                // Keys match case-insensitively by suffix, so "Temp_Battery" counts. With several
                // matches, the last non-empty one in iteration order wins.
                val key = (item.key ?: "").lowercase()
                if (key.endsWith("_battery")) {
                    val lastValue = item.value
                    if (lastValue.isNotEmpty()) {
                        mBattery = lastValue
                    }
                }
            }
        } else if (type == "RegisterDevice") {
            DeviceUtils.isDeviceActive(info)?.let {
                // For a registration message an active device means connected, so the disconnect
                // flag is the inverse.
                this.isDisconnected = !it
            } ?: return
        }
        // Other message types reach here too and save the current fields unchanged.
        saveValue()
    }

    private fun saveValue() {
        if (mGson == null) return
        if (mMapState == null) return

        val deviceToken = mDevice?.deviceToken ?: return
        val deviceName = mDevice?.deviceName ?: "Unknown device"
        val sensorSync = SensorSave()
        sensorSync.isActive = mIsActive
        sensorSync.isDisconnect = isDisconnected
        sensorSync.state = mState
        // A battery value above 100 is capped to "100"; otherwise the original text is kept. So
        // "87.5" parses to 87 and stays "87.5", while "" or "n/a" fail to parse and are stored as
        // they are.
        sensorSync.battery = try {
            mBattery.toFloat().toInt().let {
                if (it > 100) {
                    "100"
                } else {
                    mBattery
                }
            }
        } catch (e: NumberFormatException) {
            mBattery
        }
        saveAll(deviceToken, sensorSync)
        LogUtils.e("SensorSave: $deviceName disconnect: $isDisconnected State: $mState")
    }
}
