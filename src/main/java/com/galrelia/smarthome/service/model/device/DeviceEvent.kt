/*
 * Serializable record of one named value, its received date kept as text, and optional metadata.
 */
package com.galrelia.smarthome.service.model.device

import com.galrelia.smarthome.service.model.area.MetaData
import java.io.Serializable

data class DeviceEvent(
    val metaData: MetaData?,
    val receivedDate: String,
    val name: String,
    val value: String
) : Serializable
