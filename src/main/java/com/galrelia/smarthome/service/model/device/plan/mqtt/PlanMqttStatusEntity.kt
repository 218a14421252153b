/*
 * Gson model of a plan status message received over MQTT. Its predicate methods sort the outcome
 * and command type by comparing raw strings.
 */
package com.galrelia.smarthome.service.model.device.plan.mqtt

import com.google.gson.annotations.SerializedName

import java.util.HashMap

class PlanMqttStatusEntity {

    @SerializedName("code")
    var code = 0

    @SerializedName("countdown")
    var countdown: CountdownMqttEntity? = null

    @SerializedName("values")
    var values: HashMap<String, HashMap<String, String>>? = null

    @SerializedName("status")
    var status = ""

    @SerializedName("trans_code")
    var trans_code = ""

    @SerializedName("cmd_type")
    var cmd_type = ""

    @SerializedName("type")
    var type = ""

    /**
     * A FAILED status with code 11 also counts as success. Any other status, including the empty
     * default, counts as failure.
     */
    fun isSuccess() = status == "SUCCESS" || (status == "FAILED" && code == 11)

    fun isFailed() = !isSuccess()

    /**
     * These comparisons are case-sensitive, so "Create" matches none of the command checks.
     */
    fun isCmdCreate() = cmd_type == "create"

    fun isCmdPause() = cmd_type == "pause"

    fun isCmdResume() = cmd_type == "resume"

    fun isCmdDelete() = cmd_type == "delete"

    fun isCmdStatus() = cmd_type == "status"

}
