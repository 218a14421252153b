/*
 * Orders areas by name, ignoring case; if either name is null, the pair counts as equal.
 */
package com.galrelia.smarthome.ui.automation

import com.galrelia.smarthome.service.model.area.AreaEntity

internal object AreaNameComparator : Comparator<AreaEntity> {
  override fun compare(o1: AreaEntity, o2: AreaEntity): Int {
    if (o1.name != null && o2.name != null) {
      return o1.name!!.compareTo(o2.name!!, ignoreCase = true)
    }
    return 0
  }
}
