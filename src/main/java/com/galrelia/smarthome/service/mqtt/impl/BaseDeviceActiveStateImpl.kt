/*
 * Supplies a default active state for device handlers that do not override it: true for every
 * message, whatever it holds.
 */
package com.galrelia.smarthome.service.mqtt.impl

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.service.IHandleDeviceState

abstract class BaseDeviceActiveStateImpl : IHandleDeviceState {
    override fun getStateDevice(info: MqttMsgInfo): Boolean? {
        return true
    }
}
