/*
 * Fixes BaseResponse's payload type to a list of RuleModel values.
 */
package com.galrelia.smarthome.service.model.automation;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class AutomationResponse extends BaseResponse<List<RuleModel>> {
}
