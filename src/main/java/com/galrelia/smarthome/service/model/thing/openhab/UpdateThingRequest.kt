/*
 * Carries a bridge uid, label, location and an optional untyped configuration.
 */
package com.galrelia.smarthome.service.model.thing.openhab

data class UpdateThingRequest(
    val bridgeUid: String,
    val label: String,
    val location: String,
    val configuration: Any? = null
)
