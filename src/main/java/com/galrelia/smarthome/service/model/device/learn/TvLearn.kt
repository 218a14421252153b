/*
 * Tracks a named TV entry and whether it has been learned.
 */
package com.galrelia.smarthome.service.model.device.learn

/**
 * Because isLearn is a constructor var, changing it alters equals and hashCode, so mutating an
 * instance inside a hash-based collection breaks lookups.
 */
data class TvLearn(
    val name : String,
    var isLearn : Boolean = false
)
