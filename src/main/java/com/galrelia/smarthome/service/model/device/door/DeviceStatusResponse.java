/*
 * Binds the shared response wrapper's payload type to a single DoorStatus, so the wrapper's
 * payload is read as one object rather than a list.
 */
package com.galrelia.smarthome.service.model.device.door;

import com.galrelia.smarthome.service.model.BaseResponse;

public class DeviceStatusResponse extends BaseResponse<DoorStatus> {
}
