/*
 * Factory lambda that returns a new MqttConfigModel built from an empty string, false and an empty
 * array.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.model.others.MqttConfigModel

internal val mqttConfigModelFactory = {
    MqttConfigModel(
        "",
        false,
        arrayOf()
    )
}
