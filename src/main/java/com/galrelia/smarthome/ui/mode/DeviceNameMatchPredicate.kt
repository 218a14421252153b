/*
 * Matches a device when its lowercased, unaccented name contains the lowercased, unaccented search
 * text; a device with a null name never matches. Lowercasing uses the default locale.
 */
package com.galrelia.smarthome.ui.mode

import com.annimon.stream.function.Predicate
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.StringUtils

class DeviceNameMatchPredicate(private val text: String) : Predicate<DeviceEntity> {

    override fun test(d: DeviceEntity): Boolean {
        return d.getDeviceName() != null && StringUtils.unaccent(d.getDeviceName().toLowerCase()).contains(
            StringUtils.unaccent(
                text.toLowerCase()
            )
        )
    }

}
