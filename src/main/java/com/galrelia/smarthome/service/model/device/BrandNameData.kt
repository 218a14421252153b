/*
 * Immutable pairing of a type code with a brand name, both non-null.
 */
package com.galrelia.smarthome.service.model.device

data class BrandNameData(
    val typeCode: String,
    val brandName: String
)
