/*
 * Event carrying the RuleModel of a deleted rule; the same model reference passed in is returned
 * by the getter.
 */
package com.galrelia.smarthome.service.event.automation;

import com.galrelia.smarthome.service.model.automation.RuleModel;

public class MsgDeleteRule {

    private RuleModel ruleModel ;

    public MsgDeleteRule(RuleModel model) {
        this.ruleModel = model;
    }

    public RuleModel getRuleModel() {
        return ruleModel;
    }

    public void setRuleModel(RuleModel ruleModel) {
        this.ruleModel = ruleModel;
    }
}
