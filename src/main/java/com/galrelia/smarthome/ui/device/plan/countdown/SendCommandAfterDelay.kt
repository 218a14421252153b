/*
 * Moves a delayed MQTT command send onto the IO dispatcher, so the blocking sleep in
 * sendCommandWhenAdded occupies a background thread instead of the caller's.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun sendCommandAfterDelay(
    fragment: BasePlanFragment,
    data: Ref.ObjectRef<PlanMqttStatusEntity>,
    delayMillis: Long,
    owner: CountdownFragment,
) {
    withContext(Dispatchers.IO) {
        // The delay comes before owner and data here, unlike this function's parameter order.
        sendCommandWhenAdded(fragment, delayMillis, owner, data)
    }
}
