/*
 * Bundles an area response with a device response so both can be returned together.
 */
package com.galrelia.smarthome.service.model

import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse

data class DeviceAreaResult(
    val areaResponse: AreaEntityResponse,
    val deviceResponse: DeviceEntityResponse
)
