/*
 * Wraps a single nullable toggle flag; it is false unless passed explicitly.
 */
package com.galrelia.smarthome.service.model.thing.openhab

data class MetadataIr(
    val toggle: Boolean? = false
)
