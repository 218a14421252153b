/*
 * Gson model of one countdown setting whose timer string is split at its first colon into hour and
 * minute numbers.
 */
package com.galrelia.smarthome.service.model.device.plan.countdown

import com.google.gson.annotations.SerializedName

class CountdownEntity {

    @SerializedName("active")
    var active: Boolean? = null

    @SerializedName("channel")
    var channel: String? = null

    @SerializedName("timer")
    var timer: String? = null

    @SerializedName("value")
    var value: String? = null

    fun getHourTimer(): Int {
        // Throws if timer is null; text shorter than five characters gives 0, so "1:30" yields 0
        // hours.
        if (timer!!.length < 5) return 0
        // For "02:45" the text before the first colon parses to 2.
        return timer!!.substring(0, timer!!.indexOf(":", 0, false)).toInt()
    }

    fun getMinuteTimer(): Int {
        if (timer!!.length < 5) return 0
        // For "02:45" the text after the first colon parses to 45.
        return timer!!.substring(timer!!.indexOf(":", 0, false) + 1, timer!!.length).toInt()
    }
}
