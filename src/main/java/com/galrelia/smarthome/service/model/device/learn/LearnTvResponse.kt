/*
 * Carries a list of TV infrared records under one content field.
 */
package com.galrelia.smarthome.service.model.device.learn

import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer

data class LearnTvResponse(
    val content : List<IrDeviceTvDataServer>
)
