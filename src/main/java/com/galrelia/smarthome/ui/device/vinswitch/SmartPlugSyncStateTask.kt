/*
 * Syncs the fragment with an MQTT message addressed to its current device token, on the IO
 * dispatcher. Measurement messages update the virtual device and then reload power. Register and
 * refresh messages take a state from the refresh service and apply its connection flag to the
 * device and every entity. They then update all virtual states and power.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class SmartPlugSyncStateTask(
    private val fragment: SmartPlugSwitchFragment,
    private val info: MqttMsgInfo
) {
    suspend fun run(
    ) =
        coroutineScope {
            if ((fragment.mDevice?.deviceToken ?: "") != info.thing_token) return@coroutineScope
            withContext(Dispatchers.IO) {
                when (DeviceUtils.getTypeMeasureOrState(info)) {
                    "DeviceMeasurement" -> {
                        fragment.updateVirtualDevice(info)
                        updatePowerFromService()
                    }
                    "RegisterDevice", "refresh" -> {
                        // Without a refresh service, register and refresh messages change nothing.
                        if (fragment?.mRefreshService == null) return@withContext
                        val state = fragment?.mRefreshService?.getSmartPlugState(info)
                        state?.let {
                            // The state's isDisconnect must be non-null, or the !! throws.
                            fragment.isDisconnect = it.isDisconnect!!
                            fragment?.mDevice?.isDisconnected = fragment.isDisconnect
                            // Power is copied only while the fragment's value is still at or below
                            // -1 and the state carries another value. For example, mPower -1 and
                            // state 12.5 give 12.5, but later states never overwrite it here.
                            if (fragment.mPower <= -1 && it.power != -1f) fragment.mPower = it.power
                            if (fragment.isDisconnect) {
                                fragment.mDeviceEntities?.forEach { item -> item.isDisconnected = true }
                                fragment.updateVirtualDevice(info)
                            } else {
                                fragment.mDeviceEntities?.forEach { item ->
                                    item.isDisconnected = false
                                }
                                fragment.updateVirtualDevice(info)
                            }

                            fragment.updateStateAllVirtual(info)
                            fragment.updatePower()
                        }

                    }
                }
            }
        }

    /**
     * Unlike the guarded copy in the refresh branch, this overwrites mPower with whatever the
     * service returns, even -1.
     */
    private fun updatePowerFromService() {
        fragment?.mRefreshService?.getSmartPlugState(info)?.let {
            fragment.mPower = it.power
        }
    }
}
