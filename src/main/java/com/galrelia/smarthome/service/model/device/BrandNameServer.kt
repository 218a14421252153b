/*
 * Holds one non-null brand code and serves as the type argument that BrandNameServerResponse
 * passes to BaseResponse.
 */
package com.galrelia.smarthome.service.model.device

data class BrandNameServer(
    val brandCode: String
)
