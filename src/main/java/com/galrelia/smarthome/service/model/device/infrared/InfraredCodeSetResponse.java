/*
 * Binds the shared response wrapper's payload type to a list of InfraredCodeSet entries.
 */
package com.galrelia.smarthome.service.model.device.infrared;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class InfraredCodeSetResponse extends BaseResponse<List<InfraredCodeSet>> {
}
