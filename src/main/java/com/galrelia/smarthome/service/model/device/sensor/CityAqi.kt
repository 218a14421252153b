/*
 * Describes a city entry whose fields are all nullable and default to empty strings.
 */
package com.galrelia.smarthome.service.model.device.sensor

import java.io.Serializable

data class CityAqi(
    val id: String? = "",
    val state: String? = "",
    val country: String? = "",
    val shortName: String? = ""
) : Serializable
