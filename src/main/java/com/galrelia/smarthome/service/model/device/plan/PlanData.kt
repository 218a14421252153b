/*
 * Generic Gson wrapper; data stays null when the JSON omits it.
 */
package com.galrelia.smarthome.service.model.device.plan

import com.google.gson.annotations.SerializedName

class PlanData<T> {

    @SerializedName("data")
    var data: List<T>? = null
}
