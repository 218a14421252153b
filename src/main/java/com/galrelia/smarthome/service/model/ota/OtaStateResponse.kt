/*
 * Narrows BaseResponse so its payload is a list of OtaStateData entries.
 */
package com.galrelia.smarthome.service.model.ota

import com.galrelia.smarthome.service.model.BaseResponse

class OtaStateResponse: BaseResponse<List<OtaStateData>>()
