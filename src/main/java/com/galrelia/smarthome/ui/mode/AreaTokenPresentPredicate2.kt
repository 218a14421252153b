/*
 * Same test as AreaTokenPresentPredicate: a device passes a stream filter only when its area token
 * is non-null.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.device.DeviceEntity

object AreaTokenPresentPredicate2 : Predicate<DeviceEntity> {

    override fun test(d: DeviceEntity): Boolean {
        return d.getAreaToken() != null
    }

}
