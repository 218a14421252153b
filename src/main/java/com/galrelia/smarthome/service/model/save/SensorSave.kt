/*
 * Holds a sensor's battery text and integer state, starting as empty and zero.
 */
package com.galrelia.smarthome.service.model.save

data class SensorSave(
    var battery: String = "",
    var state: Int = 0,
) : GeneralSave() {}
