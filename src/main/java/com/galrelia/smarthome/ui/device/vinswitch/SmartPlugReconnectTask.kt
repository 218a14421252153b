/*
 * Runnable posted by the fail listener that restarts the plug's MQTT session on the persistence
 * topic.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.service.device.PersistenceService

class SmartPlugReconnectTask(private val listener: SmartPlugConnectFailListener) : Runnable {
    override fun run() {
        listener.fragment.startMQTTSw(PersistenceService.persistenceTopic)
    }

}
