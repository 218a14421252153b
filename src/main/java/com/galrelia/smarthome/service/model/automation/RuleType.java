package com.galrelia.smarthome.service.model.automation;

/**
 * The module types of a rule in the rule engine: what starts a rule, what must hold, and what
 * it does.
 */
public enum RuleType {
    RULE_TRIGGER_STATE("core.ItemStateChangeTrigger"),
    RULE_TRIGGER_TIME("timer.TimeOfDayTrigger"),
    RULE_CONDITION_STATE("core.ItemStateCondition"),
    RULE_CONDITION_TIME("core.TimeOfDayCondition"),
    RULE_CONDITION_DAY_OF_WEEK("timer.DayOfWeekCondition"),
    RULE_ACTION_STATE("core.ItemCommandAction");

    private final String type;

    RuleType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
