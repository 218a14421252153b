package com.galrelia.smarthome.service.model.device.airpurifier

/**
 * What the air purifier screen gets: the data on success, or an error text. Screens read the
 * data as success.
 */
data class ResponeResult(val data: AirPurifierMqttData? = null, val error: String? = null) {
    val success: AirPurifierMqttData? get() = data
}
