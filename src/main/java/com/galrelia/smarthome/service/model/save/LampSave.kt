/*
 * Holds a lamp's picked color, displayed color and br value, with the shared flags.
 */
package com.galrelia.smarthome.service.model.save

data class LampSave(
    var colorForPick: Int = -123456,
    var colorDisplay: Int = -123456,
    var br: Int = -1
) : GeneralSave() {}
