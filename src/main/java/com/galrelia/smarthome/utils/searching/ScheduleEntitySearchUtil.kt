/*
 * Finds the lowest schedule id from 0 to 15 not used in a given list, through one shared instance.
 */
package com.galrelia.smarthome.utils.searching

import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity

class ScheduleEntitySearchUtil {
    companion object {
        private var sharedInstance: ScheduleEntitySearchUtil? = null

        fun getInstance(): ScheduleEntitySearchUtil {
            sharedInstance ?: apply {
                sharedInstance = ScheduleEntitySearchUtil()
            }
            return sharedInstance!!
        }
    }

    /**
     * For ids 0, 1 and 3 this gives 2; with all sixteen taken it gives 16.
     */
    fun getFreeIDOnList(lstSchedule: List<ScheduleEntity>): Int {
        for (i in 0..15) {
            if (lstSchedule.find { i == it.id } == null) {
                return i
            }
        }

        return 16
    }
}
