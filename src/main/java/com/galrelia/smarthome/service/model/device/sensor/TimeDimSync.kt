/*
 * Immutable pair of an active flag and an id, defaulting to false and -1.
 */
package com.galrelia.smarthome.service.model.device.sensor

data class TimeDimSync(
    val isActive: Boolean = false,
    val idActive: Int = -1,
)
