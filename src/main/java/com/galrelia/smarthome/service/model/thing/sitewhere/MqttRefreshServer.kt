/*
 * Pairs a nullable device token with a nullable map of string values.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere

data class MqttRefreshServer(
    val deviceToken: String?,
    val values: HashMap<String, String>?
)
