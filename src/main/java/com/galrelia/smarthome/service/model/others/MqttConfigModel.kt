/*
 * Groups a server string, an SSL flag and a topic array, all reassignable.
 */
package com.galrelia.smarthome.service.model.others

/**
 * The generated equals and hashCode compare topics by array reference, not contents.
 */
data class MqttConfigModel(
    var server: String, var isSSl: Boolean, var topics: Array<String>
)
