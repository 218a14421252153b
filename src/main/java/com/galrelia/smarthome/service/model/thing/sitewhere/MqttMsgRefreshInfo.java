/*
 * Models a refresh message keyed by thing token, with message type, entity type, at_ts timestamp
 * text, and a ValueInfo object parsed from the values key.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MqttMsgRefreshInfo {
    @SerializedName("thing_token")
    @Expose
    private String thing_token;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("entity_type")
    @Expose
    private String entity_type;
    @SerializedName("at_ts")
    @Expose
    private String at_ts;
    /**
     * This field has no Expose, so a Gson that requires Expose leaves it null. Otherwise the JSON
     * object under values is bound to ValueInfo.
     */
    @SerializedName("values")
    private ValueInfo values;

    public String getThing_token() {
        return thing_token;
    }

    public void setThing_token(String thing_token) {
        this.thing_token = thing_token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntity_type() {
        return entity_type;
    }

    public void setEntity_type(String entity_type) {
        this.entity_type = entity_type;
    }

    public String getAt_ts() {
        return at_ts;
    }

    public void setAt_ts(String at_ts) {
        this.at_ts = at_ts;
    }

    public ValueInfo getValues() {
        return values;
    }

    public void setValues(ValueInfo values) {
        this.values = values;
    }
}
