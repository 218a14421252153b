/*
 * Gson type token that captures AutomationMqttSync for generic-aware deserialization.
 */
package com.galrelia.smarthome.base

import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.service.model.automation.AutomationMqttSync

class AutomationMqttSyncType : TypeToken<AutomationMqttSync>() {}
