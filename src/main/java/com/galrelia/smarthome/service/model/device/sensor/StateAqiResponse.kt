/*
 * Types a BaseResponse whose payload is a list of StateCityAqi entries.
 */
package com.galrelia.smarthome.service.model.device.sensor

import com.galrelia.smarthome.service.model.BaseResponse

class StateAqiResponse : BaseResponse<List<StateCityAqi>>()
