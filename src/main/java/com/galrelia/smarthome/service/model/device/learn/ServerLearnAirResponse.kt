/*
 * Carries a list of air-device infrared records under one content field.
 */
package com.galrelia.smarthome.service.model.device.learn

import com.galrelia.smarthome.service.model.device.IrDeviceAirDataServer

data class ServerLearnAirResponse(
    val content : List<IrDeviceAirDataServer>
)
