/*
 * Fixes BaseResponse's payload type to a list of ProvinceCity values.
 */
package com.galrelia.smarthome.service.model.area;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class ProvinceCityResponse extends BaseResponse<List<ProvinceCity>> {
}
