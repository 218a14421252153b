/*
 * Types a BaseResponse whose payload is a list of ErrorMessage records.
 */
package com.galrelia.smarthome.service.model.error

import com.galrelia.smarthome.service.model.BaseResponse

class ErrorMessageResponse : BaseResponse<List<ErrorMessage>>()
