/*
 * Keeps a two-layer curtain's state in sync with MQTT messages and persists it in the shared state
 * map. That state is two switch values and a disconnect flag. isDeviceSupport must run first: it
 * finds the device by token, accepts only the two two-layer curtain types, and restores any saved
 * values. handleSaveValue then updates the values from refresh, measurement or register messages,
 * and saveValue writes them back as a Curtain2bSave. mDevice and the values are per-instance state
 * shared by these calls, so one instance tracks one device at a time.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.Curtain2bSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

class Curtain2bSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    /**
     * -1 marks an unknown value, used whenever no saved or received value exists.
     */
    private var mValue1: Int = -1
    private var mValue2: Int = -1
    private var isDisconnected: Boolean = false

    override fun isDeviceSupport(deviceToken: String?): Boolean {
        if (deviceToken.isNullOrEmpty()) return false

        mDevice = if (mListDevices == null) {
            mDeviceViewModel.getDevice(deviceToken ?: "") ?: return false
        } else {
            // Only the first device with a matching token is used; with no match the function
            // returns false before assigning, so mDevice keeps its previous device.
            mListDevices!!.filter { it.deviceToken == deviceToken }.toMutableList().getOrNull(0)
                ?: return false
        }

        val deviceType = mDevice?.deviceTypeToken ?: ""

        return when (deviceType) {
            ThingType.Curtain2Layer.type, ThingType.Curtain2LayerNew.type-> {
                initMapData()
                initViewModel(mDevice)
                true
            }

            else -> {
                false
            }
        }
    }

    // Restores the last saved curtain values of the device from the shared state map
    private fun initViewModel(deviceEntity: DeviceEntity?) {
        val mapData = MapStateService.getInstance().getMapState()
        // Values start unknown for each device until saved state is restored.
        mValue1 = -1
        mValue2 = -1
        isDisconnected = false
        // With no device or an empty map, the values stay at -1, -1 and false, and isInitDone is
        // left unchanged.
        if (deviceEntity == null || mapData.isNullOrEmpty()) return

        val deviceToken = deviceEntity.deviceToken ?: ""
        if (mapData.containsKey(deviceToken)) {
            try {
                val dataJson =
                    mGson.fromJson(mapData[deviceToken], Curtain2bSave::class.java) ?: return
                mValue1 = dataJson.switch1 ?: -1
                mValue2 = dataJson.switch2 ?: -1
                isDisconnected = dataJson.isDisconnect ?: false
            } catch (e: JsonSyntaxException) {
                LogUtils.e(e.message)
            }

            // Set even when the saved JSON failed to parse, leaving the values at their defaults.
            isInitDone = true
        }
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        //Check if view model not init done so wee need to return this function
        if (!isInitDone) return

        if (info != null && mDevice != null) {
            val hashMsg = info.getValuesHash()

            when (DeviceUtils.getTypeMeasureOrState(info)) {
                "refresh" -> {
                    // A null refresh state returns before saveValue, so nothing is written for
                    // that message.
                    val data2b = mHandleStateService.getCurtain2bState(info)
                    if (data2b != null) {
                        mValue1 = data2b.switch1 ?: -1
                        mValue2 = data2b.switch2 ?: -1
                        isDisconnected = data2b.isDisconnect!!
                    } else {
                        return
                    }
                }

                "DeviceMeasurement" -> {
                    val itemChannelLinkSw1 =
                        mDevice?.itemChannelLinkClass?.switch1?.getOrNull(0) ?: ""
                    val itemChannelLinkSw2 =
                        mDevice?.itemChannelLinkClass?.switch2?.getOrNull(0) ?: ""
                    val value = AppUtils.getValueFromKey(hashMsg, "itemState") ?: ""

                    // value is parsed once per key, and only keys equal to a switch's first linked
                    // channel change a value. For example, itemState "45.7" sets 45 on the matched
                    // switch. A non-numeric itemState logs once per key.
                    for ((key, _) in hashMsg) {
                        try {
                            val curtainStatusValue = value.toFloat().toInt()
                            when (key) {
                                itemChannelLinkSw1 -> {
                                    mValue1 = curtainStatusValue
                                }

                                itemChannelLinkSw2 -> {
                                    mValue2 = curtainStatusValue
                                }
                            }
                        } catch (e: NumberFormatException) {
                            LogUtils.e("The percent curtain is not correct")
                        }
                    }
                }

                "RegisterDevice" -> {
                    // A null activity status returns without saving; otherwise disconnected is the
                    // inverse of active.
                    val status = DeviceUtils.isDeviceActive(info) ?: return
                    isDisconnected = !status
                }
            }
        } else {
            return
        }

        // Also reached for unmatched message types, which simply re-save the current values.
        saveValue()
    }

    private fun saveValue() {
        if (mGson != null && mDevice != null) {
            val deviceToken = mDevice?.deviceToken ?: return
            val curtain2bSave = Curtain2bSave(mValue1, mValue2)

            // isActive is always written as true; only the two values and isDisconnect vary
            // between saves.
            curtain2bSave.isActive = true
            curtain2bSave.isDisconnect = isDisconnected
            saveAll(deviceToken, curtain2bSave)
        }
    }
}
