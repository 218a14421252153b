/*
 * Orders areas by name alphabetically, ignoring case; a null name on either side counts as equal.
 */
package com.galrelia.smarthome.ui.setting.invitation

import com.galrelia.smarthome.service.model.area.AreaEntity

internal object AreaNameComparator: Comparator<AreaEntity> {
    override fun compare(o1: AreaEntity, o2: AreaEntity): Int {
        if (o1.name == null || o2.name == null) {
            return 0
        }
        return o1.name!!.compareTo(o2.name!!, true)
    }
}
