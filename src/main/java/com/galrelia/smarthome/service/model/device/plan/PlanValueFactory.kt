/*
 * Static factory that returns a fresh, empty schedule or countdown value object on every call,
 * which callers fill in afterwards.
 */
package com.galrelia.smarthome.service.model.device.plan

import com.galrelia.smarthome.service.model.device.plan.countdown.ValueCountdownEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity

class PlanValueFactory {

    /**
     * Companion members let Kotlin callers use these methods without creating a PlanValueFactory.
     */
    companion object {
        fun getScheduleValue(): ValueScheduleEntity {
            return ValueScheduleEntity()
        }

        fun getCountdownValue(): ValueCountdownEntity {
            return ValueCountdownEntity()
        }
    }
}
