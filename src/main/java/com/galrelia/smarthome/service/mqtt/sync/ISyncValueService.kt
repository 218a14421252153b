/*
 * Contract for storing values from MQTT messages; handleSaveValue is the only suspending method.
 */
package com.galrelia.smarthome.service.mqtt.sync

import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

interface ISyncValueService {
    suspend fun handleSaveValue(info: MqttMsgInfo?)
    /**
     * This method and the two below have empty default bodies, so implementers may skip them.
     */
    fun handleSaveSensorEnvSw(type: ParamsConstant.Sensor?, info: MqttMsgInfo?) {}
    fun handleSaveEnvRefresh(info: MqttMsgInfo?) {}
    fun handleSaveSensorEnvOpenhab(type: ParamsConstant.Sensor?, value: String?) {}
    fun setListDevice(list: List<DeviceEntity>?)
    fun isDeviceSupport(deviceToken: String?): Boolean
}
