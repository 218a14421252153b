/*
 * Turns a HistoryScheduleCameraData record into a HistoryScheduleCameraEntity through the
 * IConverter contract. It copies each top-level field across, then rebuilds the nested Config with
 * defaults, so the result's config is never null. A null source returns a freshly constructed
 * entity with whatever defaults its class sets.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import com.galrelia.smarthome.service.model.usermanual.converter.IConverter

class HistoryScheduleCameraDataToHistoryScheduleCamera :
    IConverter<HistoryScheduleCameraData, HistoryScheduleCameraEntity> {
    private val STATE_ON = "ON"
    private val STATE_OFF = "OFF"

    override fun connverter(source: HistoryScheduleCameraData?): HistoryScheduleCameraEntity {
        val result = HistoryScheduleCameraEntity()
        if (source == null) {
            return result
        }
        result.apply {
            this.id = source.id
            this.transCode = source.trans_code
            this.cmdName = source.cmd_name
            this.cmdType = source.cmd_type
            this.thingToken = source.thing_token
            this.parentThingToken = source.parent_thing_token
            this.eventType = source.event_type
            this.itemName = source.item_name
            this.type = source.type
            this.oldConfig = source.old_config
            this.status = source.status
            this.createdAt = source.createdAt
            this.updatedAt = source.updatedAt

            this.config = HistoryScheduleCameraEntity.Config().apply {
                // A missing config or id falls back to "0", and the other config strings fall back
                // to empty.
                this.id = source.config?.id ?: "0"
                this.timerStart = source.config?.timer_start ?: ""
                this.timerEnd = source.config?.timer_end ?: ""
                this.days = source.config?.days ?: ""
                // Only an exact "ON" gives true. "OFF", a missing value, lowercase "on" or any
                // other text gives false.
                this.value = isStateOn(source.config?.value ?: "")
            }
        }

        return result
    }

    private fun isStateOn(value: String): Boolean {
        return value == STATE_ON
    }

}
