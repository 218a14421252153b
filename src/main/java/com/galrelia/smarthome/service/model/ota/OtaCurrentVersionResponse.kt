/*
 * Narrows the shared BaseResponse so its payload is a list of OtaCurrentVersion entries.
 */
package com.galrelia.smarthome.service.model.ota

import com.galrelia.smarthome.service.model.BaseResponse

class OtaCurrentVersionResponse: BaseResponse<List<OtaCurrentVersion>>()
