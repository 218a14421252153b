/*
 * Contract for reading one MQTT message as a nullable on/off device state.
 */
package com.galrelia.smarthome.service.mqtt.service

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

interface IHandleDeviceState {
    fun getStateDevice(info: MqttMsgInfo): Boolean?
}
