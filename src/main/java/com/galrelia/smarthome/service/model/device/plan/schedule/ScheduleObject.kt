/*
 * Gson model of a schedule command, where cmd_type names the action and schedule carries the
 * target entry.
 */
package com.galrelia.smarthome.service.model.device.plan.schedule

import com.google.gson.annotations.SerializedName

class ScheduleObject {

    @SerializedName("cmd_type")
    var command_type: String? = null

    @SerializedName("schedule")
    var schedule: ScheduleEntity? = null

    companion object {
        /**
         * String values written to cmd_type when the command is serialized.
         */
        val COMMAND_CREATE = "create"

        val COMMAND_DELETE = "delete"

        val COMMAND_UPDATE = "create"

        val COMMAND_PAUSE = "pause"

        val COMMAND_RESUME = "resume"

        val COMMAND_DELETE_ALL = "delete_all"

        val COMMAND_STATUS = "status"
    }

}
