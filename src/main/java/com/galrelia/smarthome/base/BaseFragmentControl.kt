/*
 * Handles a device control timeout reported by the device list adapter. Each report bumps a
 * counter, asks for a state refresh of the device that holds the connection, restarts the MQTT
 * topic, and on every third report triggers a full refresh. The device refresh runs in a launched
 * coroutine on the IO dispatcher, so the topic restart and refresh check do not wait for it.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceListAdapter
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseFragmentControl : BaseFragment(), DeviceListAdapter.TimeoutControlService {

    /**
     * Starts at -1 so the first timeout brings it to 0, which passes the every-third check: counts
     * 0, 3 and 6 can refresh.
     */
    var countRefresh = -1
    var isRefresh = false

    override fun onTimeoutControl(deviceEntity: DeviceEntity?) {
        countRefresh++
        callTimeoutControl(deviceEntity)
        reconnectMQTT()
        needCallRefresh()
    }

    private fun callTimeoutControl(deviceEntity: DeviceEntity?): Job = launch {
        val device = deviceEntity ?: return@launch
        withContext(Dispatchers.IO) {
            val deviceTypeToken = device.deviceTypeToken ?: ""
            // Virtual devices refresh through their master switch, found by parent uid. IR devices
            // refresh through their controller, found by bridge id. If that lookup returns null,
            // no refresh is sent.
            val uid: String = if (deviceTypeToken == ThingType.VirtualDevice.type) {
                val virtualDevice = VirtualService.getSwitchMaster(
                    device.configurationGatewayClass?.parent_uid ?: "",
                    mListSyncDevices
                ) ?: return@withContext
                virtualDevice.configurationGatewayClass?.uid ?: ""
            }
            else if (deviceTypeToken == ThingType.IrDevice.type) {
                val irDevice = AirService.getInstance().getIrController(
                    device.configurationGatewayClass?.bridge_id ?: "",
                    mListSyncDevices
                ) ?: return@withContext
                irDevice.configurationGatewayClass?.uid ?: ""
            } else {
                device.configurationGatewayClass?.uid ?: ""
            }
            callRefreshDevice(uid)
        }
    }

    private fun reconnectMQTT() {
        restartTopic()
    }

    private fun needCallRefresh() {
        if (countRefresh % 3 == 0) {
            // Once set, this flag blocks every later refresh from this path until something else
            // clears it.
            if (!isRefresh) {
                isRefresh = true
                LogUtils.e("needCallRefresh on ${this::class.simpleName} $countRefresh")
                launch {
                    withContext(Dispatchers.Main) {
                        onRefresh()
                    }
                }
            }
        }
    }
}
