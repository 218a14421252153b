/*
 * Shows and keeps current the on/off state, connection state and power reading of a virtual device
 * and its master device on a device screen. handleIfDeviceHasPower decides whether the power row
 * is shown, then asks for a refresh through the master's gateway uid. Incoming MQTT messages reach
 * handleSyncData, which works off the main thread and sorts them into refresh, register or
 * measurement messages. Each accepted message fills a MsgLampColor that is passed to
 * updateStateVirtual. mPower is written by the refresh path and by handlePowerState, and
 * updatePower draws it on the main thread.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class VirtualTemplateFragment : BaseVirtualTemplateFragment() {

    /**
     * Last known power in watts. -1 means no reading yet, and updatePower draws nothing while it
     * holds that value.
     */
    private var mPower = -1f

    companion object {
        fun newInstance(device: DeviceEntity): VirtualTemplateFragment {
            val fragment = VirtualTemplateFragment()
            val bundle = Bundle()
            // The device is stored as a Serializable argument under "device_data", so it stays in
            // the arguments bundle when the fragment is re-created.
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun handleIfDeviceHasPower() {
        val typeToken = mDeviceMaster?.deviceTypeToken ?: ""
        val isVirtualSmartPlug = isVirtualSmartPlug(typeToken)
        // The checks compare against false, so a null master or device counts as not connected and
        // the row is hidden.
        if (isVirtualSmartPlug && mDeviceMaster?.isDisconnected == false && mDevice?.isDisconnected == false) {
            visiblePowerLayout(true)
        } else {
            visiblePowerLayout(false)
        }
        val master = mDeviceMaster
        val gateWayToken = master?.configurationGatewayClass?.uid ?: ""
        // With no gateway uid, no refresh is requested, but the power row visibility has already
        // been set above.
        if (gateWayToken.isEmpty()) {
            return
        }
        callRefreshDevice(gateWayToken)
    }

    override fun handleSyncData(info: MqttMsgInfo?) {
        if (info == null) {
            return
        }
        // The work waits until the lifecycle reaches CREATED and then runs on Dispatchers.Default.
        // As a result, updateStateVirtual is called from a background thread.
        lifecycleScope.launchWhenCreated {
            coroutineScope {
                withContext(Dispatchers.Default) {
                    // A new MsgLampColor is built for each message, and each path sets isActive
                    // and isDisconnect before it is sent.
                    val msgLampColor = MsgLampColor(0, true)
                    // This starts from the master's flag. The measurement paths pass it on
                    // unchanged, while the refresh and register paths replace it with the
                    // message's value.
                    var isDisconnected = mDeviceMaster?.isDisconnected ?: false
                    val status = mDevice?.status
                    val deviceTokenParent = mDeviceMaster?.deviceToken ?: ""
                    val deviceTypeTokenParent = mDeviceMaster?.deviceTypeToken ?: ""
                    val thingToken = info.thing_token ?: ""
                    val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(info)
                    when (typeMeasureOrState) {
                        "refresh" -> {
                            // Refresh messages are accepted when they match either the master's
                            // token or the device's token.
                            if (thingToken != deviceTokenParent && thingToken != device?.deviceToken) {
                                return@withContext
                            }
                            if (mRefreshService == null) {
                                return@withContext
                            }
                            val deviceObj =
                                mRefreshService?.handleResponseState(info) ?: return@withContext
                            // For smart plugs, the refreshed state overwrites mPower only when a
                            // state comes back, and the value is drawn after the lamp update.
                            if (isVirtualSmartPlug(deviceTypeTokenParent)) {
                                val smartPlugState = mRefreshService?.getSmartPlugState(info)
                                if (smartPlugState != null) {
                                    mPower = smartPlugState.power
                                }
                            }
                            // The `!!` throws if the refreshed object has no disconnect flag.
                            isDisconnected = deviceObj.isDisconnect!!
                            mDeviceMaster?.isDisconnected = isDisconnected
                            msgLampColor.isActive = isVirtualActive(info, mDevice)
                            msgLampColor.isDisconnect = isDisconnected
                            updateStateVirtual(msgLampColor)

                            if (isVirtualSmartPlug(deviceTypeTokenParent)) {
                                updatePower()
                            }
                        }

                        "RegisterDevice" -> {
                            val masterToken = mDeviceMaster?.deviceToken ?: ""
                            // When the master token is empty, register messages are ignored
                            // entirely.
                            if (!TextUtils.isEmpty(masterToken)) {
                                if (info.thing_token != masterToken) {
                                    return@withContext
                                }
                                val isActive =
                                    DeviceUtils.isDeviceActive(info) ?: return@withContext
                                LogUtils.d("Status Virtual register: $status")
                                isDisconnected = !isActive
                                mDeviceMaster?.isDisconnected = isDisconnected
                                // The message only decides the connection state, while the lamp's
                                // active state comes from the device's cached status. For example,
                                // if isDeviceActive returns true and status is "off", the result
                                // is isDisconnect false and isActive false.
                                msgLampColor.isActive = status == "active"
                                msgLampColor.isDisconnect = isDisconnected
                                updateStateVirtual(msgLampColor)
                            }
                        }

                        else -> {
                            // Among the remaining types, only "DeviceMeasurement" is handled, and
                            // all others are dropped.
                            if (typeMeasureOrState == "DeviceMeasurement") {
                                val masterToken = mDeviceMaster?.deviceToken ?: ""
                                if (info.thing_token != masterToken) {
                                    return@withContext
                                }
                                val valuesHashMap = info.valuesHash ?: return@withContext
                                if (isVirtualSmartPlug(deviceTypeTokenParent)) {
                                    // Power is parsed before the checks on the state, so the power
                                    // reading can update even when a later check returns early.
                                    handlePowerState(info)
                                }
                                val itemName = AppUtils.getValueFromKey(
                                    device?.configurationGatewayHashMap,
                                    "item_name"
                                )
                                val password =
                                    AppTokenManager.getInstance().getGatewayPw(context)
                                // Without a saved gateway password, activity comes from
                                // isVirtualActive. With a password, the values must contain the
                                // item_name key and activity comes from isDeviceActive. For
                                // example, values {"x":"1"} with item_name "y" return without any
                                // update.
                                if (password.isNullOrEmpty()) {
                                    if (valuesHashMap.isEmpty()) return@withContext
                                    val virtualActive = isVirtualActive(info, mDevice)
                                        ?: return@withContext
                                    val state = if (virtualActive) "active" else "off"
                                    LogUtils.d("Status Virtual measurement: $state")
                                    msgLampColor.isActive = state == "active"
                                    msgLampColor.isDisconnect = isDisconnected
                                    updateStateVirtual(msgLampColor)
                                } else {
                                    if (valuesHashMap.isEmpty()) return@withContext
                                    if (!valuesHashMap.containsKey(itemName)) return@withContext
                                    val isActive = DeviceUtils.isDeviceActive(info)
                                        ?: return@withContext
                                    val state = if (isActive) "active" else "off"
                                    LogUtils.d("Status Virtual measurement: $state")
                                    msgLampColor.isActive = state == "active"
                                    msgLampColor.isDisconnect = isDisconnected
                                    updateStateVirtual(msgLampColor)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun handlePowerState(info: MqttMsgInfo?) {
        withContext(Dispatchers.IO) {
            if (info == null) return@withContext
            val mapState = info.valuesHash ?: return@withContext
            for (entry in mapState.entries) {
                val key = entry.key
                // Each key that matches is parsed and redrawn, so when several keys match, the
                // last one in iteration order wins. A value that is not a number is printed and
                // skipped, and the previous mPower is kept.
                if (key.endsWith("plug1_ap") || key.endsWith("activepower")) {
                    try {
                        mPower = entry.value.toFloat()
                        updatePower()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private suspend fun updatePower() {
        withContext(Dispatchers.Main) {
            if (mPower != -1f) {
                // A value of 12.5 is shown as "12.5W". If the fragment has no view, nothing is
                // drawn.
                view?.findViewById<TextView>(R.id.power)?.text = "${mPower}W"
            }
        }
    }

    /**
     * Returns true for both the SmartPlug and VsmartPlug type tokens, and false for any other
     * token, including an empty one.
     */
    private fun isVirtualSmartPlug(typeToken: String): Boolean {
        return ThingType.SmartPlug.type == typeToken ||
                ThingType.VsmartPlug.type == typeToken
    }

    private fun visiblePowerLayout(isShow: Boolean) {
        // This may only be called while the fragment's view exists, because view!! throws
        // otherwise.
        view!!.findViewById<LinearLayout>(R.id.ln_power)?.apply {
            visibility = if (isShow) View.VISIBLE else View.GONE
        }
    }

}
