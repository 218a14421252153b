/*
 * Hands the entity currently held in the shared Ref to the owner's MQTT command handler.
 */
package com.galrelia.smarthome.ui.device.plan.countdown

import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import kotlin.jvm.internal.Ref

internal fun sendCommandNow(
    owner: CountdownFragment,
    data: Ref.ObjectRef<PlanMqttStatusEntity>,
) {
    owner.handleMQTTSendCommand(data.element)
}
