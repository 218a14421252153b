/*
 * Reacts to a lost MQTT link on the smart plug screen: it disconnects, stops the device service,
 * and may schedule a reconnect one second later.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.base.BaseFragment
import net.quavidex.mqttservice.MQTTServiceCommand

class SmartPlugConnectFailListener(val fragment: SmartPlugSwitchFragment) : BaseFragment.MQTTConnectionFailed {
    override fun onConnectFail() {
        MQTTServiceCommand.disconnect(fragment?.context)
        fragment.stopDeviceMqttService()
        val c = fragment.countFailMqttSW
        // A retry is posted only while the failure count is below three, but the count still rises
        // on every failure.
        if (c < 3) {
            if (fragment.mHandler != null) {
                fragment.mHandler?.postDelayed(SmartPlugReconnectTask(this), 1000)
            }
        }
        fragment.countFailMqttSW = c + 1
    }

}
