/*
 * Fixes the base response's payload type to a camera event result and adds no members.
 */
package com.galrelia.smarthome.service.device.camera

import com.galrelia.smarthome.service.model.BaseResponse

class CameraEventResponse:BaseResponse<CameraEventResult>() {
}
