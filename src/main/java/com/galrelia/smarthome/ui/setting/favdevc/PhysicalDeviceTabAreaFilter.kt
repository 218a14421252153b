/*
 * Keeps a device only when its area token is set, the same test as the end-device tab filter.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.device.DeviceEntity

internal object PhysicalDeviceTabAreaFilter : Predicate<DeviceEntity> {
    override fun test(d: DeviceEntity): Boolean {
        return d.areaToken != null
    }
}
