/*
 * Holds a nullable user and pw, each defaulting to an empty string.
 */
package com.galrelia.smarthome.service.model.user

data class MqttUserData (
    val user:String?="",
    val pw:String?=""
)
