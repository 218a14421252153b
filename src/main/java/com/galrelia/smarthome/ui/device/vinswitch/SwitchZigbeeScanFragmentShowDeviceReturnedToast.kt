/*
 * When an MQTT message names a thing, this finds the matching entry in the fragment's device list
 * by token and shows a long success toast with its name. The lookup runs on the default dispatcher
 * and the toast on the main dispatcher. The shared mapTranscode set keeps the toast to at most one
 * per transaction code.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun SwitchZigbeeScanFragment.showDeviceReturnedToast(info: MqttMsgInfo) {
    coroutineScope {
        var name = ""
        var result: DeviceEntity? = null
        withContext(Dispatchers.Default) {
            // A null token becomes empty. An empty token, or a null or empty device list, leaves
            // result null, so no toast appears.
            val token = info.thing_token ?: ""
            if (mListDevice.isNullOrEmpty() || token.isEmpty()) {
                result = null
            } else {
                // The first device with an equal token wins, and later duplicates are ignored.
                result = mListDevice!!.firstOrNull { token == it.deviceToken }
            }
        }
        withContext(Dispatchers.Main) {
            result?.let { device ->
                requireActivity()?.let { activity ->
                    // Show the toast only once per transaction code
                    if (!mapTranscode.contains(info.trans_code)) {
                        name = device.deviceName ?: ""
                        CustomToast.makeText(
                            activity,
                            getString(R.string.zigbee_device_return, name),
                            10000,
                            CustomToast.TypeToast.SUCCESS
                        ).show()
                        // The code is recorded only after a toast is shown. A message whose token
                        // matches no device therefore leaves its code unrecorded.
                        mapTranscode.add(info.trans_code)
                    }
                }
            }
        }
    }
}
