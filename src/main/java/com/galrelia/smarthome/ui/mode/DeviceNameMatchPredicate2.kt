/*
 * Expression-bodied twin of DeviceNameMatchPredicate: a device with a non-null name passes when
 * that name, lowercased and run through StringUtils.unaccent, contains the search text treated the
 * same way.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.StringUtils

class DeviceNameMatchPredicate2(private val text: String) : Predicate<DeviceEntity> {

    override fun test(it: DeviceEntity): Boolean =
        it.getDeviceName() != null && StringUtils.unaccent(
            it.getDeviceName().toLowerCase()
        ).contains(
            StringUtils.unaccent(
                text.toLowerCase()
            )
        )

}
