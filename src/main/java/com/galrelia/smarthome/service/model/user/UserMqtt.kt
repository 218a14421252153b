/*
 * Serializable, immutable holder for a scope and two further strings.
 */
package com.galrelia.smarthome.service.model.user

import java.io.Serializable

data class UserMqtt (
    val scope:String,
    val mqttU:String,
    val mqttP:String
):Serializable
