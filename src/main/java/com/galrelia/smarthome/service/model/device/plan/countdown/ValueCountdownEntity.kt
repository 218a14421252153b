/*
 * Countdown plan value holding an item name and a command object.
 */
package com.galrelia.smarthome.service.model.device.plan.countdown

import com.google.gson.annotations.SerializedName
import com.galrelia.smarthome.service.model.device.plan.PlanValueEntity

class ValueCountdownEntity : PlanValueEntity() {

    @SerializedName("item_name")
    var item_name: String? = null

    /**
     * The JSON key is value, not command, so renaming this property leaves the wire format
     * unchanged.
     */
    @SerializedName("value")
    var command: CountdownObject? = null
}
