/*
 * Specializes BaseResponse so its payload is a list of DeviceValidInfo.
 */
package com.galrelia.smarthome.service.model.device

import com.galrelia.smarthome.service.model.BaseResponse

class DeviceValidResponse : BaseResponse<List<DeviceValidInfo>>()
