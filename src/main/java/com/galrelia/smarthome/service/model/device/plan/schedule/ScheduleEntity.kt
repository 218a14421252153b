/*
 * Gson model of one schedule: device, channel, value, days, an "HH:MM" timer and status. The timer
 * getters split the time string at the colon. getStringStatus turns in-progress statuses into
 * localized labels. clone and shadowClone copy all fields into another instance.
 */
package com.galrelia.smarthome.service.model.device.plan.schedule

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.galrelia.smarthome.R

class ScheduleEntity : Cloneable {

    @SerializedName("device_token")
    var device_token: String? = null

    @SerializedName("processing")
    var processing: Boolean? = null

    @SerializedName("schedule_id")
    var schedule_id: Int? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("id")
    var id: Int? = 0

    @SerializedName("timer")
    var timer: String? = ""

    @SerializedName("days")
    var days: String? = ""

    @SerializedName("value")
    var value: String? = ""

    @SerializedName("channel")
    var channel: String? = ""

    @SerializedName("active")
    var active: Boolean? = true

    companion object {

        /**
         * Values a schedule can carry: ON or OFF, and curtain values from 0 to 100 in steps of 25.
         */
        val VALUE_ON = "ON"

        val VALUE_OFF = "OFF"

        val VALUE_CURTAIN_0 = "0"

        val VALUE_CURTAIN_25 = "25"

        val VALUE_CURTAIN_50 = "50"

        val VALUE_CURTAIN_75 = "75"

        val VALUE_CURTAIN_100 = "100"

    }

    fun getHourTimer(): Int {
        val timer = this.timer ?: return 0
        // Strings shorter than five characters, such as "7:5", return 0 without being parsed.
        if (timer.length < 5) {
            return 0
        }

        val index = timer.indexOf(":")
        // For "08:30" the colon is at index 2, so substring(0, 2) is "08" and toInt gives 8.
        return timer.substring(0, index).toInt()
    }

    fun getMinuteTimer(): Int {
        val timer = this.timer ?: return 0

        if (timer.length < 5) {
            return 0
        }

        val index = timer.indexOf(":")
        // For "08:30" this takes "30" after the colon and returns 30.
        return timer.substring(index + 1, timer.length).toInt()
    }


    /**
     * A null context returns an empty string. CREATING, UPDATING, PAUSING and RESUMING share the
     * processing text, DELETING has its own text, and any other status returns empty.
     */
    fun getStringStatus(context: Context?): String = context?.run {
        if (status == "CREATING") {
            return this.resources.getString(R.string.processing)
        }

        if (status == "DELETING") {
            return this.resources.getString(R.string.schedule_deleting)
        }

        if (status == "UPDATING") {
            return this.resources.getString(R.string.processing)
        }

        if (status == "PAUSING") {
            return this.resources.getString(R.string.processing)
        }

        if (status == "RESUMING") {
            return this.resources.getString(R.string.processing)
        }

        ""
    } ?: ""


    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Object.clone makes a field-by-field copy, and callers must cast the Any result back to
        // ScheduleEntity.
        return super.clone()
    }

    /**
     * Copies every field of schedule onto this instance, so existing references to this object see
     * the new values.
     */
    fun shadowClone(schedule: ScheduleEntity) {
        this.status = schedule.status
        this.processing = schedule.processing
        this.schedule_id = schedule.schedule_id
        this.device_token = schedule.device_token

        this.id = schedule.id
        this.timer = schedule.timer
        this.days = schedule.days
        this.value = schedule.value
        this.channel = schedule.channel
        this.active = schedule.active

    }

}
