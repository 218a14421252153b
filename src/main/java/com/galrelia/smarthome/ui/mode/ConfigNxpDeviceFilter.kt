/*
 * Accepts a device only when its type token equals the Coordinator or CoordinatorEmber thing type;
 * a null token is compared as an empty string.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity

object ConfigNxpDeviceFilter : Predicate<DeviceEntity> {
    override fun test(device: DeviceEntity): Boolean {
        val typeToken =device.deviceTypeToken ?: ""
        return  (typeToken == ThingType.Coordinator.type || typeToken == ThingType.CoordinatorEmber.type)
    }

}
