/*
 * Waits `timeOut` milliseconds off the main thread, then, only if `fragment` is still attached,
 * stops the countdown without its loading progress and reports the MQTT failure to `countdown` on
 * the main thread.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mqttFailDelay(
    fragment: BasePlanFragment,
    timeOut: Long,
    countdown: CountdownFragment,
    data: Ref.ObjectRef<*>
) {
    withContext(Dispatchers.IO) {
        Thread.sleep(timeOut)

        // The fragment can detach during the sleep, so this check keeps view work from running
        // after that.
        if (fragment.isAdded) {
            withContext(Dispatchers.Main) {
                countdown.cancelCountDownWithoutLoadingProgress()
                // `data.element` must hold a `PlanMqttStatusEntity`, or this cast throws.
                countdown.handleMQTTFail(data.element as PlanMqttStatusEntity, false)
            }
        }
    }
}
