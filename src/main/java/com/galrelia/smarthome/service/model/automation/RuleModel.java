/*
 * Carries one automation rule between the server and the screens. The rule is described by three
 * lists (triggers, conditions and actions), a condition operator, a rule-level Configuration and a
 * status, plus an identity made of id, uid, home and gateway tokens. Every field has a plain
 * getter and setter except isEdited, which starts true and can only be read. Lists and nested
 * objects are stored and returned as given, with no copying and no null checks.
 */
package com.galrelia.smarthome.service.model.automation;

import com.galrelia.smarthome.service.model.thing.sitewhere.automation.RuleStatusInfo;
import java.io.Serializable;
import java.util.List;

/**
 * An automation rule: what starts it (triggers), what must hold (conditions) and what it
 * does (actions).
 */
public class RuleModel implements Serializable {
    /**
     * Booleans default to false, so a rule read without these fields counts as not demo, disabled,
     * not chosen and not pending.
     */
    private boolean demo;
    private String gatewayId;
    /**
     * The module lists may be null rather than empty until they are set, so callers must check for
     * null before iterating.
     */
    private List<Trigger> triggers;
    private List<Condition> conditions;
    private List<Action> actions;
    private List<ConfigDescription> configDescriptions;
    private String templateUID;
    /**
     * uid and id are separate fields, and nothing here keeps them equal.
     */
    private String uid;
    private String name;
    private String visibility;
    private String description;
    private boolean enable;
    private String homeToken;
    private String id;
    private String imageId;
    private String imageUrl;
    private boolean choose;
    /**
     * The operator is kept as a plain string and is not checked against any fixed set of values.
     */
    private String conditionOperator;
    private String state;
    private boolean pending;
    /**
     * This rule-level configuration is separate from the one each module (BaseRule) carries.
     */
    private Configuration configuration;
    /**
     * Java serialization of a rule reaches this status and every list element, so each of them
     * must be serializable or writing throws NotSerializableException.
     */
    private RuleStatusInfo status;

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<Trigger> triggers) {
        this.triggers = triggers;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public List<ConfigDescription> getConfigDescriptions() {
        return configDescriptions;
    }

    public void setConfigDescriptions(List<ConfigDescription> configDescriptions) {
        this.configDescriptions = configDescriptions;
    }

    public String getTemplateUID() {
        return templateUID;
    }

    public void setTemplateUID(String templateUID) {
        this.templateUID = templateUID;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getHomeToken() {
        return homeToken;
    }

    public void setHomeToken(String homeToken) {
        this.homeToken = homeToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public String getConditionOperator() {
        return conditionOperator;
    }

    public void setConditionOperator(String conditionOperator) {
        this.conditionOperator = conditionOperator;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public RuleStatusInfo getStatus() {
        return status;
    }

    public void setStatus(RuleStatusInfo status) {
        this.status = status;
    }

    // As for a scene (ModeHomeInfo), a rule counts as editable unless the server says otherwise
    private boolean isEdited = true;

    /**
     * No setter exists, so only code that writes the field directly can make this false.
     */
    public boolean isEdited() {
        return isEdited;
    }
}
