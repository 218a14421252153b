/*
 * Fixes the BaseResponse payload type to a list of StatisticInfo entries.
 */
package com.galrelia.smarthome.service.model.device;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class StatisticResponse extends BaseResponse<List<StatisticInfo>> {
}
