/*
 * MQTT payload with a transaction code and one automation, both nullable.
 */
package com.galrelia.smarthome.service.model.automation

import com.galrelia.smarthome.service.model.thing.sitewhere.automation.AutomationInfo

data class AutomationMqtt(
    val trans_code: String? = null,
    val data: AutomationInfo? = null

)
