/*
 * Carries the same type code and brand name pair as BrandNameData, plus a required home token.
 */
package com.galrelia.smarthome.service.model.device

data class BrandNameDataServer(
    val typeCode: String,
    val brandName: String,
    val homeToken: String
)
