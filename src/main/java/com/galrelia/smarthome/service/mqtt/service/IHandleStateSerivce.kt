/*
 * Declares one reader per device kind, each turning an MQTT message into that kind's save model or
 * returning null when no state is read. getStateDevice is the only one that also takes a list of
 * device entities, and it returns just an on/off flag instead of a model.
 */
package com.galrelia.smarthome.service.mqtt.service

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.save.Curtain1bSave
import com.galrelia.smarthome.service.model.save.Curtain2bSave
import com.galrelia.smarthome.service.model.save.DimmerSave
import com.galrelia.smarthome.service.model.save.GoogleHomeSave
import com.galrelia.smarthome.service.model.save.IrobotSave
import com.galrelia.smarthome.service.model.save.LampSave
import com.galrelia.smarthome.service.model.save.SensorEnvSave
import com.galrelia.smarthome.service.model.save.SensorSave
import com.galrelia.smarthome.service.model.save.SmartPlugSave
import com.galrelia.smarthome.service.model.save.XiaomiCleanSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo

interface IHandleStateSerivce {
    fun getStatePurifier(info: MqttMsgInfo): AirPurifierSave?
    fun getStateEnv(info: MqttMsgInfo): SensorEnvSave?
    fun getStateDimmer(info: MqttMsgInfo): DimmerSave?
    fun getStateLight(info: MqttMsgInfo): LampSave?
    fun getStateDevice(
        info: MqttMsgInfo,
        list: List<DeviceEntity?>
    ): Boolean?

    fun getStateIrobot(info: MqttMsgInfo): IrobotSave?
    fun getSmartPlugHome(info: MqttMsgInfo): SmartPlugSave?
    fun getStateSensor(info: MqttMsgInfo): SensorSave?
    fun getStateCurtain1Layer(info: MqttMsgInfo): Curtain1bSave?
    fun getStateCurtain2Layer(info: MqttMsgInfo): Curtain2bSave?

    fun getStateGoogleHome(info: MqttMsgInfo): GoogleHomeSave?
    fun getStateXiaomiClean(info: MqttMsgInfo): XiaomiCleanSave?
}
