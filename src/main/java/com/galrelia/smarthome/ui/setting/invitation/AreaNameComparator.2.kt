package com.galrelia.smarthome.ui.setting.invitation

import com.galrelia.smarthome.service.model.area.AreaEntity

internal object AreaNameComparator : Comparator<AreaEntity> {
    /**
     * Compares names ignoring case. If either name is null, the pair counts as equal.
     */
    override fun compare(o1: AreaEntity, o2: AreaEntity): Int {
        return if (o1.getName() != null && o2.getName() != null) o1.getName()!!
            .compareTo(o2.getName()!!, ignoreCase = true) else 0
    }
}
