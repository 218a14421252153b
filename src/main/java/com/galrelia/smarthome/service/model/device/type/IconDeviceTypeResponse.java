/*
 * Binds the shared response wrapper's payload type to a list of IconDeviceType entries.
 */
package com.galrelia.smarthome.service.model.device.type;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class IconDeviceTypeResponse extends BaseResponse<List<IconDeviceType>> {
}
