/*
 * Same list-of-RuleModel payload as AutomationResponse, kept as a separate type.
 */
package com.galrelia.smarthome.service.model.automation;

import com.galrelia.smarthome.service.model.BaseResponse;

import java.util.List;

public class AutomationSceneResponse extends BaseResponse<List<RuleModel>> {
}
