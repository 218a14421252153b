/*
 * Pairs one MQTT message with the fragment so that run() passes it to onMessageEventIo on the IO
 * dispatcher, suspending the caller until that call returns.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnMessageEventWork(
    private val fragment: NewCameraFragment,
    private val result: MsgMqttData
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            fragment.onMessageEventIo(result)
        }
    }
}
