/*
 * Keeps a device's active and disconnected flags in step with incoming MQTT messages, and also
 * writes flags for child devices. isDeviceSupport must succeed first, because handleSaveValue
 * returns early when mDevice or mMapState is null. handleSaveValue first seeds the two flag fields
 * from the JSON stored in mMapState for the message's thing token. It then updates them according
 * to the message type ("refresh", "DeviceMeasurement" or "RegisterDevice") and persists them
 * through saveValue. The helpers handleVirtualDevice and handleSpDevice write separate records for
 * child devices, which they find in mListDevices by matching gateway configuration keys.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.service.common.stt.DeviceDataSyncMqtt
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.GeneralSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils

class GeneralSyncValueImpl(mActivity: FragmentActivity) : BaseSyncService(mActivity) {
    /**
     * The two flags are fields, so they carry over from one message to the next unless the stored
     * state for the incoming thing token replaces them.
     */
    private var isDisconnected = false
    private var mIsActive = false
    /**
     * Scratch list for the gateway lookup. It is cleared before each RegisterDevice search so that
     * matches from an earlier message are not reused.
     */
    private val mListDeviceFound: MutableList<DeviceEntity> = ArrayList()
    /**
     * The device is looked up through the view model when no list is loaded, otherwise it is the
     * first entry in mListDevices with the same token. Each early return exits before the
     * assignment, so on a null or empty token or no match, mDevice keeps its previous value and
     * false is returned.
     */
    override fun isDeviceSupport(deviceToken: String?): Boolean {
        mDevice = if (deviceToken.isNullOrEmpty()) {
            return false
        } else if (mListDevices == null) {
            mDeviceViewModel?.getDevice(deviceToken) ?: return false
        } else {
            val listFiltered = mListDevices!!.filter { it?.deviceToken == deviceToken }
            if (listFiltered.isEmpty()) {
                return false
            }
            listFiltered[0]
        }
        val isDeviceSupport = DeviceUtils.isValidDeviceSave(mDevice?.deviceTypeToken ?: "")
        // Map data and the view model are set up only for device types that isValidDeviceSave
        // accepts.
        if (isDeviceSupport) {
            initMapData()
            initViewModel(mDevice)
        }
        return isDeviceSupport
    }

    override suspend fun handleSaveValue(info: MqttMsgInfo?) {
        info ?: return
        mDevice ?: return
        mMapState ?: return
        val thingToken = info.thing_token ?: ""
        // Malformed stored JSON is only logged, and the flags keep their previous values. A null
        // mGson ends the whole call without saving.
        if (mMapState?.containsKey(thingToken) == true) {
            try {
                val generalSave = mGson?.fromJson(
                    mMapState?.get(thingToken) ?: "",
                    GeneralSave::class.java
                ) ?: return
                mIsActive = generalSave.isActive ?: false
                isDisconnected = generalSave.isDisconnect ?: false
            } catch (e: JsonSyntaxException) {
                LogUtils.e(e.message)
            }
        }

        val typeMeasure = DeviceUtils.getTypeMeasureOrState(info)
        val deviceTypeToken = mDevice?.deviceTypeToken ?: ""
        // A refresh is ignored when no device list is loaded, the type token is empty, or the
        // device is a virtual or IR device, because those states come from RegisterDevice messages
        // instead.
        if ("refresh" == typeMeasure) {
            if (mListDevices == null || mListDevices?.isEmpty() == true || deviceTypeToken.isEmpty() ||
                deviceTypeToken == ThingType.VirtualDevice.type || deviceTypeToken == ThingType.IrDevice.type
            ) {
                return
            } else {
                val generalSave = mHandleStateService?.handleResponseState(info) ?: return
                // A null isActive from handleResponseState leaves the current activity flag
                // unchanged.
                generalSave.isActive?.let {
                    mIsActive = it
                }
                isDisconnected = generalSave.isDisconnect!!
                // Switch types and IrController2 report per-channel values, which are fanned out
                // to their child devices.
                if (deviceTypeToken == ThingType.VinsmartSwitch1.type ||
                    deviceTypeToken == ThingType.VinsmartSwitch2.type ||
                    deviceTypeToken == ThingType.VinsmartSwitch2OneWire.type ||
                    deviceTypeToken == ThingType.VinsmartSwitch1OneWire.type ||
                    deviceTypeToken == ThingType.VinsmartSwitch3.type ||
                    deviceTypeToken == ThingType.VinsmartSwitch4.type || deviceTypeToken == ThingType.IrController2.type
                ) {
                    handleVirtualDevice(info, isDisconnected)
                }
                if (deviceTypeToken == ThingType.SmartPlug.type || deviceTypeToken == ThingType.VsmartPlug.type) {
                    handleSpDevice(info, isDisconnected)
                }
            }
        } else if ("DeviceMeasurement" == typeMeasure) {
            // Measurements from switch, scene and curtain types return before saveValue, so
            // neither flag is stored for them.
            if (deviceTypeToken == ThingType.VinsmartSwitch1.type ||
                deviceTypeToken == ThingType.VinsmartSwitch2.type ||
                deviceTypeToken == ThingType.VinsmartSwitch2OneWire.type ||
                deviceTypeToken == ThingType.VinsmartSwitch1OneWire.type ||
                deviceTypeToken == ThingType.VinsmartSwitch3.type ||
                deviceTypeToken == ThingType.VinsmartSwitch4.type ||
                deviceTypeToken == ThingType.IrController2.type ||
                deviceTypeToken == ThingType.VinsmartScene4.type ||
                deviceTypeToken == ThingType.VinsmartScene4Old.type ||
                deviceTypeToken == ThingType.VinsmartScene2.type ||
                deviceTypeToken == ThingType.VinsmartScene3.type ||
                deviceTypeToken == ThingType.VinsmartScene1.type ||
                deviceTypeToken == ThingType.CurtainSwitch2.type ||
                deviceTypeToken == ThingType.CurtainSwitch1New.type ||
                deviceTypeToken == ThingType.CurtainSwitch2New.type
            ) {
                return
            } else if (deviceTypeToken == ThingType.SmartPlug.type ||
                deviceTypeToken == ThingType.VsmartPlug.type
            ) {
                // Plug measurements update only the child record and return, so the plug's own
                // record is not rewritten here.
                handleSpDevice(info, isDisconnected)
                return
            } else {
                // If the activity cannot be read from the message, the method returns without
                // saving.
                mIsActive = DeviceUtils.isDeviceActive(info) ?: return
            }
        } else if ("RegisterDevice" == typeMeasure) {
            val deviceRegisterTypeToken = mDevice?.deviceTypeToken ?: ""
            if (deviceRegisterTypeToken.isEmpty()) {
                return
            } else if (deviceRegisterTypeToken == ThingType.VirtualDevice.type) {
                // A device with no gateway configuration is first marked disconnected. The lookup
                // below can still overwrite that.
                if (mDevice?.configurationGatewayHashMap.isNullOrEmpty()) {
                    isDisconnected = true
                }

                // With no device list, the flags stay as they are and are saved as is.
                if (mListDevices.isNullOrEmpty()) {
                } else {
                    mListDeviceFound.clear()
                    val uid = AppUtils.getValueFromKey(mDevice?.configurationGatewayHashMap, "parent_uid")
                    try {
                        mListDevices?.forEach { node ->
                            var dMac = AppUtils.getValueFromKey(node?.configurationGatewayHashMap, "uid")
                            if (dMac == uid) {
                                mListDeviceFound.add(node)
                            }
                        }
                        // Only the first match is used. Its cached message from DeviceDataSyncMqtt
                        // decides the flag only when that message is a RegisterDevice; otherwise
                        // isDisconnected is left unchanged.
                        if (mListDeviceFound.isNotEmpty()) {
                            val token = mListDeviceFound[0]?.deviceToken ?: ""
                            val device = DeviceDataSyncMqtt.getInstance().getDevice(token)
                            if (device != null && "RegisterDevice" == device.type) {
                                // The flag is the inverse of the parent's activity: an active
                                // parent gives false. Unknown activity returns without saving.
                                isDisconnected = !(DeviceUtils.isDeviceActive(device)
                                    ?: return)
                            }
                        } else {
                            // When no parent is found in the list, the device is treated as
                            // disconnected.
                            isDisconnected = true
                        }
                    } catch (e: Exception) {
                        LogUtils.e("Find master device Exception")
                    }
                }
            } else if (deviceRegisterTypeToken == ThingType.IrDevice.type) {
                if (mDevice?.configurationGatewayHashMap.isNullOrEmpty()) {
                    isDisconnected = true
                }

                if (mListDevices.isNullOrEmpty()) {
                } else {
                    mListDeviceFound.clear()
                    val bridgeId = AppUtils.getValueFromKey(mDevice?.configurationGatewayHashMap, "bridge_id")
                    try {
                        mListDevices?.forEach { node ->
                            var dMac = AppUtils.getValueFromKey(node?.configurationGatewayHashMap, "uid")
                            if (dMac == bridgeId) {
                                mListDeviceFound.add(node)
                            }
                        }
                        if (mListDeviceFound.isNotEmpty()) {
                            val token = mListDeviceFound[0]?.deviceToken ?: ""
                            val device = DeviceDataSyncMqtt.getInstance().getDevice(token)
                            if (device != null && "RegisterDevice" == device.type) {
                                isDisconnected = !(DeviceUtils.isDeviceActive(device)
                                    ?: return)
                            }
                        } else {
                            isDisconnected = true
                        }
                    } catch (e: Exception) {
                        LogUtils.e("Find master device Exception")
                    }
                }
            } else {
                // Any other device's own registration message decides the flag: an active device
                // is not disconnected. Unknown activity returns without saving.
                isDisconnected = !(DeviceUtils.isDeviceActive(info) ?: return)
            }
        }
        saveValue()
    }

    /**
     * Builds a fresh GeneralSave holding only the two flags and stores it under the main device's
     * token. It needs mGson, mMapState, mDevice and a non-null token.
     */
    private fun saveValue() {
        mGson ?: return
        mMapState ?: return
        mDevice ?: return
        val deviceToken = mDevice?.deviceToken ?: return
        val deviceName = mDevice?.deviceName ?: ""
        val generalSave = GeneralSave()
        generalSave.isActive = mIsActive
        generalSave.isDisconnect = isDisconnected
        saveAll(deviceToken, generalSave)
    }


    /**
     * For each value whose key, after StringUtils.removeLastCharacter, ends with "_switch", finds
     * the child whose "item_name" equals the full key. It stores active only when the value is
     * exactly "ON", together with the disconnected flag passed in by the caller.
     */
    private fun handleVirtualDevice(info: MqttMsgInfo?, isDisconnect: Boolean) {
        info ?: return
        val measuredValueCustom = info.valuesHash ?: return
        if (measuredValueCustom.isEmpty()) return
        measuredValueCustom.forEach {
            val key = it.key
            val shortKey = StringUtils.removeLastCharacter(key)
            if (shortKey.endsWith("_switch")) {
                val listDeviceFiltered = mListDevices?.filter { node ->
                    if (node?.configurationGatewayHashMap == null || node.configurationGatewayHashMap?.isEmpty() == true) {
                        false
                    } else {
                        key == AppUtils.getValueFromKey(
                            node.configurationGatewayHashMap,
                            "item_name"
                        )
                    }
                } ?: return@forEach
                // Keys with no matching child are skipped, and the rest of the map is still
                // processed.
                if (listDeviceFiltered.isEmpty()) {
                    return@forEach
                }
                // Only the first matching child is written. A missing token becomes an empty
                // string and is still saved.
                val deviceToken = listDeviceFiltered[0]?.deviceToken ?: ""
                try {
                    val generalSave = GeneralSave()
                    generalSave.isActive = ("ON" == it.value)
                    generalSave.isDisconnect = isDisconnect
                    saveAll(deviceToken, generalSave)
                } catch (e: JsonSyntaxException) {
                    LogUtils.e(e.message)
                }
            }
        }
    }

    /**
     * Children are the nodes whose "parent_uid" equals the master's configurationGatewayClass uid.
     * They are filtered once, before the values are scanned.
     */
    private fun handleSpDevice(info: MqttMsgInfo?, isDisconnect: Boolean) {
        info ?: return
        val measuredValueCustom = info.valuesHash ?: return
        if (measuredValueCustom.isEmpty()) return
        val uidMaster = mDevice?.configurationGatewayClass?.uid ?: ""
        val listDeviceFiltered = mListDevices?.filter { node ->
            if (node.configurationGatewayHashMap == null || node.configurationGatewayHashMap?.isEmpty() == true) {
                false
            } else {
                uidMaster == AppUtils.getValueFromKey(
                    node.configurationGatewayHashMap,
                    "parent_uid"
                )
            }
        }

        measuredValueCustom.forEach {
            val key = it.key

            // Keys ending in "plug1_state" or "switch" each write a record for the first child
            // only. Because of the loop, a later matching key overwrites an earlier one.
            if (key.endsWith("plug1_state")) {
                if (listDeviceFiltered == null || listDeviceFiltered.isEmpty()) {
                    return@forEach
                }
                val deviceToken = listDeviceFiltered[0].deviceToken ?: ""
                try {
                    val generalSave = GeneralSave()
                    generalSave.isActive = ("ON" == it.value)
                    generalSave.isDisconnect = isDisconnect
                    saveAll(deviceToken, generalSave)
                } catch (e: JsonSyntaxException) {
                    LogUtils.e(e.message)
                }
            }

            // No key can end in both "plug1_state" and "switch", so each entry writes at most
            // once.
            if (key.endsWith("switch")) {
                if (listDeviceFiltered == null || listDeviceFiltered.isEmpty()) {
                    return@forEach
                }
                val deviceToken = listDeviceFiltered[0].deviceToken ?: ""
                try {
                    val generalSave = GeneralSave()
                    generalSave.isActive = ("ON" == it.value)
                    generalSave.isDisconnect = isDisconnect
                    saveAll(deviceToken, generalSave)
                } catch (e: JsonSyntaxException) {
                    LogUtils.e(e.message)
                }
            }
        }
    }

    private fun initViewModel(deviceEntity: DeviceEntity?) {
    }
}
