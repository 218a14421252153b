/*
 * Extends PlanValueEntity with a schedule command and an item name.
 */
package com.galrelia.smarthome.service.model.device.plan.schedule

import com.google.gson.annotations.SerializedName
import com.galrelia.smarthome.service.model.device.plan.PlanValueEntity

class ValueScheduleEntity : PlanValueEntity() {

    /**
     * The Kotlin property is command, but Gson reads and writes it under the JSON key value.
     */
    @SerializedName("value")
    var command: ScheduleObject? = null

    @SerializedName("item_name")
    var item_name: String? = null

}
