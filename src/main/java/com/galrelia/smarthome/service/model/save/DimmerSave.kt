/*
 * Holds a dimmer's brightness level, defaulting to -1, alongside the inherited flags.
 */
package com.galrelia.smarthome.service.model.save

data class DimmerSave(
    var brightness: Int = -1,
) : GeneralSave() {}
