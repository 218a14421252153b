/*
 * Event carrying the RuleModel of an updated rule; the stored reference can be swapped later
 * through the setter.
 */
package com.galrelia.smarthome.service.event.automation;

import com.galrelia.smarthome.service.model.automation.RuleModel;

public class MsgUpdateRule {

    private RuleModel ruleModel ;

    public MsgUpdateRule(RuleModel model) {
        this.ruleModel = model;
    }

    public RuleModel getRuleModel() {
        return ruleModel;
    }

    public void setRuleModel(RuleModel ruleModel) {
        this.ruleModel = ruleModel;
    }
}
