/*
 * Sorts devices by name, ignoring case: each element is cast to DeviceEntity, its name is
 * lowercased with the default locale, and the wrapped string comparator decides.
 */
package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.device.DeviceEntity
import java.util.Locale

class DeviceNameComparator<T>(private val comparator: Comparator<String>) : Comparator<T> {
    override fun compare(o1: T, o2: T):Int {
        val f1 = (o1 as DeviceEntity).deviceName.lowercase(Locale.getDefault())
        val f2 = (o2 as DeviceEntity).deviceName.lowercase(Locale.getDefault())
        return comparator.compare(f1, f2)
    }
}
