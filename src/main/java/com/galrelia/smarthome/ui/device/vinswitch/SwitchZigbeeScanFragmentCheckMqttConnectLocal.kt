/*
 * On the IO dispatcher, when the broker URL contains the given host, marks openHAB available, sets
 * a zigbeeNetwork topic built from the gateway password and restarts topics; initTopic runs in
 * either case.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.utils.AppTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTService

// CLASS: SwitchZigbeeScanFragment
internal suspend fun SwitchZigbeeScanFragment.checkMqttConnectLocal() {
    coroutineScope {
        withContext(Dispatchers.IO) {
            if (MQTTService.urlBrokerConnect.contains("mqtt.broker.example")) {
                setOpenHabAvailable(true)
                val topic = String.format(
                    "VinIOT/VSMART/%s/zigbeeNetwork",
                    AppTokenManager.getInstance().getGatewayPw(context)
                )
                // Replaces any earlier topic list with this single topic.
                mMqttConfig.topics = arrayOf(topic)
                restartTopicAfterChangeNetwork(true)
            }
            initTopic()
        }
    }
}
