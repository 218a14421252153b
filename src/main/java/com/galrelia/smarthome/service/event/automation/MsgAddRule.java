/*
 * Event carrying the RuleModel of an added rule; the constructor stores the reference as given,
 * without copying it.
 */
package com.galrelia.smarthome.service.event.automation;

import com.galrelia.smarthome.service.model.automation.RuleModel;

public class MsgAddRule {

    private RuleModel ruleModel ;

    public MsgAddRule(RuleModel model) {
        this.ruleModel = model;
    }

    public RuleModel getRuleModel() {
        return ruleModel;
    }

    public void setRuleModel(RuleModel ruleModel) {
        this.ruleModel = ruleModel;
    }
}
