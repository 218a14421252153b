/*
 * Applies an incoming MQTT message on a background dispatcher to every device in the fragment's
 * list whose token equals the message's thing_token.
 */
package com.galrelia.smarthome.ui.device.replace

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReplaceDeviceFragment.handleStateDevice(msgMqtt: MqttMsgInfo) {
    if (mListDevice.isNullOrEmpty()) return
    withContext(Dispatchers.Default) {
        mListDevice!!.forEach {
            val token = it.deviceToken
            // Tokenless devices are skipped, so an empty token never matches.
            if (token.isNullOrEmpty()) return@forEach
            if (token == msgMqtt.thing_token) {
                // A null measure-or-state result is passed on as an empty string.
                updateState(DeviceUtils.getTypeMeasureOrState(msgMqtt) ?: "", it, msgMqtt)
            }
        }
    }
}
