/*
 * Sorts device entities so that greater isChoose values come first.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import com.galrelia.smarthome.service.model.device.DeviceEntity

class DescendingChooseComparator<T> : Comparator<T> {
    /**
     * Swapping the arguments gives descending order, and any element that is not a DeviceEntity
     * throws ClassCastException.
     */
    override fun compare(o: T, o1: T): Int = compareValues((o1 as DeviceEntity).isChoose, (o as DeviceEntity).isChoose)
}
