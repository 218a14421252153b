package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun sendCommandWhenAdded(
    fragment: BasePlanFragment,
    millis: Long,
    owner: CountdownFragment,
    data: Ref.ObjectRef<PlanMqttStatusEntity>,
) {
    // Blocks the calling thread for the delay, then hands the result back to the main thread.
    Thread.sleep(millis)
    // The fragment may be removed during the sleep; in that case the command is dropped and
    // nothing is sent.
    if (fragment.isAdded) {
        withContext(Dispatchers.Main) {
            sendCommandNow(owner, data)
        }
    }
}
