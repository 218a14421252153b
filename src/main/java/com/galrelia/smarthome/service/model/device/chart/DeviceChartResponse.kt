/*
 * Binds BaseResponse to a list of DeviceChartEntity, so getData returns a typed list.
 */
package com.galrelia.smarthome.service.model.device.chart

import com.galrelia.smarthome.service.model.BaseResponse

class DeviceChartResponse : BaseResponse<List<DeviceChartEntity>>()
