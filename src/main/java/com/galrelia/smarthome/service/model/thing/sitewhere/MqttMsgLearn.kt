/*
 * Immutable holder for a transaction code, a numeric code, a type, a data string and an optional
 * clientId.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere

class MqttMsgLearn(val trans_code: String, val code: Int, val type: String, val data: String, val clientId: String? = null)
