/*
 * Fixes BaseResponse's payload type to a single AreaEntity record.
 */
package com.galrelia.smarthome.service.model.area;

import com.galrelia.smarthome.service.model.BaseResponse;

public class AreaResponse extends BaseResponse<AreaEntity> {
}
