/*
 * Mutable pair holding the hardware ID under both spellings, with no defaults.
 */
package com.galrelia.smarthome.service.model.thing.openhab

data class ConfigStdRequest(
    var hardwareId: String,
    var hardwareid: String
)
