package com.galrelia.smarthome.service.model.device;

import com.galrelia.smarthome.service.model.BaseResponse;

/**
 * device response
 */
public class DeviceEntityResponse extends BaseResponse<DeviceAssignData> {
}
