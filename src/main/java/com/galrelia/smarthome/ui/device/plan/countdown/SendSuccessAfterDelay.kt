/*
 * Runs the delayed success callback on the IO dispatcher, where sendSuccessWhenAdded sleeps and
 * then calls back on Main only if the fragment is still added.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun sendSuccessAfterDelay(
    fragment: BasePlanFragment,
    data: Ref.ObjectRef<PlanMqttStatusEntity>,
    millis: Long,
    owner: CountdownFragment
) {
    withContext(Dispatchers.IO) {
        sendSuccessWhenAdded(fragment, millis, owner, data)
    }
}
