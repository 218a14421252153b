/*
 * Calls the fragment's saveDataUpdate with the given messages inside a coroutine scope, suspending
 * until it returns.
 */
package com.galrelia.smarthome.ui.device.airpurifier

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import kotlinx.coroutines.coroutineScope

suspend fun AirPurifierFragment.saveDataCoroutine(vararg params: MqttMsgInfo?){
    coroutineScope {
        saveDataUpdate(*params)
    }
}
