/*
 * Declares the contract a screen implements to track which MQTT topics it follows and to render
 * each kind of incoming message, with one method per message type. Every parameter is nullable, so
 * each implementation has to cope with a null topic, list or message.
 */
package com.galrelia.smarthome.service.mqtt.service

import com.galrelia.smarthome.service.model.thing.openhab.SensorInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRefreshInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRemoveInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttRefreshServer
import com.galrelia.smarthome.service.model.thing.sitewhere.SceneInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.automation.AutomationInfo

/**
 * A screen's MQTT topics and the display of the messages that arrive on them.
 */
interface MqttResponseService {
    fun setupListSubscribedTopic(topics: List<String>?)
    fun removeAllSubscribedTopic()
    fun setupSubscribedTopic(topic: String?)
    fun isSubscribedTopic(topic: String?): Boolean
    /**
     * The two displayValue overloads are chosen by the argument's static type, so a bare null
     * literal does not compile without a cast.
     */
    fun displayValue(info: SensorInfo?)
    fun displayValue(info: MqttMsgInfo?)
    fun displayRefreshValue(info: MqttMsgRefreshInfo?)
    fun disPlayRefreshServer(info: List<MqttRefreshServer>?)
    fun onRemoveValueMqtt(info: MqttMsgRemoveInfo?)
    fun displayAutomationValue(info: AutomationInfo?)
    fun displaySceneValue(info: SceneInfo?)
    fun dispose()
}
