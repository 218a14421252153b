/*
 * Gson model of one countdown record read from JSON, with predicates that classify its status
 * string; a null status makes each status predicate false.
 */
package com.galrelia.smarthome.service.model.device.plan.countdown

import com.google.gson.annotations.SerializedName

class CountDownDataConfig {

    @SerializedName("event_type")
    var event_type: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("thing_token")
    var thing_token: String? = null

    @SerializedName("config")
    var config: CountdownEntity? = null

    @SerializedName("type")
    var type: String? = null


    /**
     * DELETING also counts as deleted, so a removal in progress already reads as gone, while
     * isDeleting picks out that state alone.
     */
    fun isDeleted(): Boolean = status != null && (status.equals("DELETING") || status.equals("DELETED"))

    fun isDeleting(): Boolean = status != null && status.equals("DELETING")

    fun isPause(): Boolean = status != null && status.equals("PAUSED")

    fun isResume(): Boolean = status != null && status.equals("RESUMED")

    fun isCreate(): Boolean = status != null && status.equals("CREATED")

    /**
     * A null event_type gives false here, because Kotlin's nullable equals does not throw.
     */
    fun isCountDownConfig(): Boolean = event_type.equals("COUNTDOWN")

    /**
     * True for any non-null status except PAUSED or PAUSING, so DELETED or an unknown status also
     * counts as active.
     */
    fun isActive(): Boolean =
        status != null && !status.equals("PAUSED") && !status.equals("PAUSING")
}
