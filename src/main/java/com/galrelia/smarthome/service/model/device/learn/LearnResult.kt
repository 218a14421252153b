/*
 * Pairs a required success flag with the command string it refers to.
 */
package com.galrelia.smarthome.service.model.device.learn

data class LearnResult(
    val success: Boolean,
    val command: String
)
