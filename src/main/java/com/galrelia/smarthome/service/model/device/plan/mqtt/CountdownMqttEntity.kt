/*
 * Holds a countdown block that Gson reads or writes, giving its channel, active flag, value and
 * timer string.
 */
package com.galrelia.smarthome.service.model.device.plan.mqtt

import com.google.gson.annotations.SerializedName

class CountdownMqttEntity {

    @SerializedName("channel")
    var channel = ""

    @SerializedName("active")
    var active = true

    @SerializedName("value")
    var value = ""

    @SerializedName("timer")
    var timer = "00:00"

}
