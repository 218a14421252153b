/*
 * Waits one second. If the MQTT service isn't running, it restarts the topic and, one second
 * later, clears mSendRefreshSuccess and reloads all state; with a null mHandler that follow-up is
 * skipped.
 */
package com.galrelia.smarthome.base

import kotlinx.coroutines.delay
import net.quavidex.mqttservice.MQTTService

suspend fun BaseFragment.restartTopicAfterDelay() {
    delay(1000L)
    if (!MQTTService.isMqttServiceRunning) {
        restartTopic()
        mHandler?.postDelayed(
            {
                mSendRefreshSuccess = false
                getAllState()
            }, 1000
        )
    }
}
