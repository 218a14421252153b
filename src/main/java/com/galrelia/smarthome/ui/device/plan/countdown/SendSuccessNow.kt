/*
 * Forwards the Ref's element to the owner's MQTT success handler, read when called rather than
 * when the delay began.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import kotlin.jvm.internal.Ref

internal fun sendSuccessNow(
    owner: CountdownFragment,
    data: Ref.ObjectRef<PlanMqttStatusEntity>
) {
    owner.handleMQTTSuccess(data.element)
}
