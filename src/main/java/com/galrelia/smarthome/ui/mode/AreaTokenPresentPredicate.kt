/*
 * Passes a device to a stream filter only when its area token is not null; an empty token still
 * passes.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.device.DeviceEntity

object AreaTokenPresentPredicate : Predicate<DeviceEntity> {

    override fun test(d: DeviceEntity): Boolean {
        return d.getAreaToken() != null
    }

}
