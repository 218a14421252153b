/*
 * Binds the shared response wrapper's payload type to a list of InfraredTypeBrand entries.
 */
package com.galrelia.smarthome.service.model.device.infrared;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class InfraredBrandResponse extends BaseResponse<List<InfraredTypeBrand>> {
}
