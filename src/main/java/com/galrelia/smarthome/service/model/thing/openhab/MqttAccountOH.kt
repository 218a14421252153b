/*
 * Holds an optional device id that defaults to empty rather than null.
 */
package com.galrelia.smarthome.service.model.thing.openhab

data class MqttAccountOH(val deviceId: String? = "")
