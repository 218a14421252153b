/*
 * Gson data holder for one automation message: an action string, the gateway it concerns, the
 * rule's identity and update time in a RuleDTO, an enable flag and a rule status object. Every
 * field carries @Expose, so each is kept even when Gson is set to serialize only exposed fields.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere.automation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AutomationInfo {
  @Expose @SerializedName("action") private String action;
  @Expose @SerializedName("gatewayId") private String gatewayId;
  @Expose @SerializedName("ruleDTO") private RuleDTO ruleDTO;
  /**
   * Boxed, so a message without an enable key leaves it null rather than false.
   */
  @Expose @SerializedName("enable") private Boolean enable;
  @Expose @SerializedName("ruleStatusInfo") private RuleStatusInfo ruleStatusInfo;

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getGatewayId() {
    return gatewayId;
  }

  public void setGatewayId(String gatewayId) {
    this.gatewayId = gatewayId;
  }

  public RuleDTO getRuleDTO() {
    return ruleDTO;
  }

  public void setRuleDTO(RuleDTO ruleDTO) {
    this.ruleDTO = ruleDTO;
  }

  public Boolean getEnable() {
    return enable;
  }

  public void setEnable(Boolean enable) {
    this.enable = enable;
  }

  public RuleStatusInfo getRuleStatusInfo() {
    return ruleStatusInfo;
  }

  public void setRuleStatusInfo(RuleStatusInfo ruleStatusInfo) {
    this.ruleStatusInfo = ruleStatusInfo;
  }
}
