/*
 * Gson data holder naming a rule by uid and carrying its update time.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere.automation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RuleDTO {
  @Expose @SerializedName("uid") private String uid;
  @Expose @SerializedName("updatedAt") private long updatedAt;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public long getUpdatedAt() {
    return updatedAt;
  }

  /**
   * Takes an Integer and widens it into the long field; passing null throws NullPointerException
   * on unboxing.
   */
  public void setUpdatedAt(Integer updatedAt) {
    this.updatedAt = updatedAt;
  }
}
