/*
 * Types a BaseResponse whose payload is a list of CityAqi entries.
 */
package com.galrelia.smarthome.service.model.device.sensor

import com.galrelia.smarthome.service.model.BaseResponse

class CityAqiResponse : BaseResponse<List<CityAqi>>()
