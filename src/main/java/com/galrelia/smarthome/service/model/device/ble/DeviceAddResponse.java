/*
 * Fixes the BaseResponse payload type to a single DeviceEntity and adds no fields.
 */
package com.galrelia.smarthome.service.model.device.ble;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;

public class DeviceAddResponse extends BaseResponse<DeviceEntity> {
}
