/*
 * Declares storage for an MQTT account: read, save and delete a user name and a password.
 */
package com.galrelia.smarthome.service.security

interface IAccMqttSecurityService {

    fun getMqttUser(): String?

    fun saveMqttUser(data: String): Boolean

    fun deleteMqttUser(): Boolean

    fun getMqttPassword(): String?

    fun saveMqttPassword(data: String): Boolean

    fun deleteMqttPassword(): Boolean
}
