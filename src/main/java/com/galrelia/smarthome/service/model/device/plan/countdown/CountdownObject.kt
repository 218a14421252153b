/*
 * Gson request body that pairs a command type with an optional countdown; the companion holds the
 * command type strings.
 */
package com.galrelia.smarthome.service.model.device.plan.countdown

import com.google.gson.annotations.SerializedName

class CountdownObject {

    @SerializedName("cmd_type")
    var command_type: String? = null

    @SerializedName("countdown")
    var countdown: CountdownEntity? = null

    /**
     * Companion vals compile to static fields, which Gson skips, so these constants never appear
     * in the JSON.
     */
    companion object {
        @Transient
        val COMMAND_CREATE = "create"
        @Transient
        val COMMAND_DELETE = "delete"
        /**
         * Same string as COMMAND_CREATE, so an update is sent as a create.
         */
        @Transient
        val COMMAND_UPDATE = "create"
        @Transient
        val COMMAND_PAUSE = "pause"
        @Transient
        val COMMAND_RESUME = "resume"
        @Transient
        val COMMAND_DELETE_ALL = "delete_all"
        @Transient
        val COMMAND_STATUS = "status"
    }
}
