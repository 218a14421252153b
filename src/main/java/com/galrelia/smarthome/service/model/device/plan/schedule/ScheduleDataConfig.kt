/*
 * Gson model of a schedule event that wraps a ScheduleEntity with its event type, token and both
 * old and new status. The helper methods read the status string null-safely.
 */
package com.galrelia.smarthome.service.model.device.plan.schedule

import com.google.gson.annotations.SerializedName

class ScheduleDataConfig {

    @SerializedName("config")
    var config: ScheduleEntity? = null

    @SerializedName("event_type")
    var event_type: String? = null

    @SerializedName("old_status")
    var old_status: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("thing_token")
    var thing_token: String? = null

    @SerializedName("type")
    var type: String? = null

    fun isDeleted() = status?.equals("DELETED") == true

    fun isSchedule() = event_type?.equals("SCHEDULE") == true

    /**
     * A null status is inactive. Any other value except PAUSED or PAUSING is active, even DELETED.
     */
    fun isActive() = status != null && status != "PAUSED" && status != "PAUSING"

    /**
     * Any status containing ING, such as CREATING or DELETING, is in progress. The null check runs
     * before the !! operator.
     */
    fun isProcessing() = status != null && status!!.contains("ING")

}
