/*
 * Holds string keys as compile-time constants in a companion object, referenced as
 * ConfigurationGatewayKey.UID with no instance; the class has no state.
 */
package com.galrelia.smarthome.service.mqtt

class ConfigurationGatewayKey {
    companion object {
        const val RULE_TOPIC = "rule_cloud_topic"
        const val TIME_SCREEN_ON = "onscreen"
        const val DISPLAY_MODE = "screen"
        const val GROUP_COMMAND_TOPIC = "platform_groupcommand_topic"
        const val GATEWAY_ID = "gateway_id"
        /**
         * Several stored key strings do not match their constant names, such as "mqttU" here.
         */
        const val MQTT_USER = "mqttU"
        const val MQTT_PW = "mqttP"
        
        const val HARDWARE_ID = "hardwareId"
        
        const val ZIGBEE_MAC = "zigbee_macaddress"
        const val UID = "uid"
        const val STATE_TOPIC = "state_topic"
        const val EVENT_TOPIC = "event_topic"
        
        /**
         * The stored key is "bridge_id", not "bridge_uid", so match keys through the constant
         * rather than a guessed spelling.
         */
        const val BRIDGE_UID = "bridge_id"
        const val PARENT_UID = "parent_uid"
        const val MODEL = "model"
        const val LOCATION = "location"
        const val ITEM_NAME = "item_name"
        const val TENANT = "tenant"
        
        const val BRAND_CODE = "brandCode"
        const val METADATA = "metadata"
        
        const val IR_TYPE = "ir_type"
    }
}
