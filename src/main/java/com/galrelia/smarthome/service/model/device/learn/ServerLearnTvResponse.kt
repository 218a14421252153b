/*
 * Has the same shape as LearnTvResponse: a content list of TV infrared records.
 */
package com.galrelia.smarthome.service.model.device.learn

import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer

data class ServerLearnTvResponse(
    val content : List<IrDeviceTvDataServer>
)
