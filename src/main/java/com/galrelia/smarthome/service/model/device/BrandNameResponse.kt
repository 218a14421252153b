/*
 * Immutable wrapper around a single non-null brand code string.
 */
package com.galrelia.smarthome.service.model.device

data class BrandNameResponse(
    val brandCode: String
)
