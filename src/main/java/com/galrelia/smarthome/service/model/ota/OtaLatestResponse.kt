/*
 * Narrows BaseResponse so its payload is a list of OtaLatestVersion entries.
 */
package com.galrelia.smarthome.service.model.ota

import com.galrelia.smarthome.service.model.BaseResponse

class OtaLatestResponse: BaseResponse<List<OtaLatestVersion>>()
