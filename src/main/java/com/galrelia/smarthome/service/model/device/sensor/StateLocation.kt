/*
 * Serializable location record; its nullable fields default to empty strings, not null.
 */
package com.galrelia.smarthome.service.model.device.sensor

import java.io.Serializable

data class StateLocation(
    var city: String? = "",
    var state : String? = "",
    val country : String? = "",
    var shortName : String? = ""
): Serializable
