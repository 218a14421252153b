/*
 * Fixes BaseResponse's payload type to a list of AreaEntity records.
 */
package com.galrelia.smarthome.service.model.area;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class AreaEntityResponse extends BaseResponse<List<AreaEntity>> {
}
