/*
 * Immutable payload of bridge UID, label, nullable location and an untyped configuration object.
 */
package com.galrelia.smarthome.service.model.thing

data class UpdateVinThingRequest(
    val bridgeUid: String,
    val label: String,
    val location: String?,
    val configuration: Any,
)
