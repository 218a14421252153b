/*
 * Immutable thing record: type UID, ID, bridge UID, label, non-null location, untyped
 * configuration.
 */
package com.galrelia.smarthome.service.model.thing

data class VinThingInfo(
    val thingTypeUid: String,
    val thingId: String,
    val bridgeUid: String,
    val label: String,
    val location: String,
    val configuration: Any
)
