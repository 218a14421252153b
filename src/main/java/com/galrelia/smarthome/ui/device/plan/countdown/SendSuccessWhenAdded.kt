package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun sendSuccessWhenAdded(
    fragment: BasePlanFragment,
    millis: Long,
    owner: CountdownFragment,
    data: Ref.ObjectRef<PlanMqttStatusEntity>
) {
    // Blocks the calling thread for the delay, then hands the result back to the main thread.
    Thread.sleep(millis)
    // If the fragment was removed while sleeping, handleMQTTSuccess is never called.
    if (fragment.isAdded) {
        withContext(Dispatchers.Main) {
            sendSuccessNow(owner, data)
        }
    }
}
