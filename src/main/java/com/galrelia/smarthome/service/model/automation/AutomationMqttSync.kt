/*
 * MQTT sync payload with a transaction code and a list of automations, both nullable.
 */
package com.galrelia.smarthome.service.model.automation

import com.galrelia.smarthome.service.model.thing.sitewhere.automation.AutomationInfo

data class AutomationMqttSync(
    val trans_code: String? = null,
    val data: List<AutomationInfo>? = null
)
