/*
 * Holds a volume level, defaulting to -1, alongside the inherited active and disconnect flags.
 */
package com.galrelia.smarthome.service.model.save

data class GoogleHomeSave(
    var volume: Int = -1,
) : GeneralSave() {}
