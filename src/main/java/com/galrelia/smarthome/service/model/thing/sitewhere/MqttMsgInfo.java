/*
 * Models an MQTT message as Gson maps it: client id, thing token, message type, at_ts timestamp
 * text, transaction code, and a values map from string keys to string values. toString renders all
 * six fields as readable text.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class MqttMsgInfo {
    @SerializedName("clientId")
    @Expose
    private String clientId;
    @SerializedName("thing_token")
    @Expose
    private String thing_token;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("at_ts")
    @Expose
    private String at_ts;
    @SerializedName("trans_code")
    @Expose
    private String trans_code;
    /**
     * This field has SerializedName but no Expose, so a Gson built with
     * excludeFieldsWithoutExposeAnnotation skips it on both read and write while the other fields
     * still map. Its entries must be JSON strings or primitives, because a nested object under a
     * key makes Gson fail to parse the message.
     */
    @SerializedName("values")
    private HashMap<String, String> valuesHash;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public String getThing_token() {
        return thing_token;
    }

    public void setThing_token(final String thing_token) {
        this.thing_token = thing_token;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getAt_ts() {
        return at_ts;
    }

    public void setAt_ts(final String at_ts) {
        this.at_ts = at_ts;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's changes show in this message.
     */
    public HashMap<String, String> getValuesHash() {
        return valuesHash;
    }

    public void setValuesHash(final HashMap<String, String> valuesHash) {
        this.valuesHash = valuesHash;
    }

    public String getTrans_code() {
        return trans_code;
    }

    public void setTrans_code(final String trans_code) {
        this.trans_code = trans_code;
    }

    @Override
    public String toString() {
        return "MqttMsgInfo{" +
                "clientId='" + clientId + '\'' +
                ", thing_token='" + thing_token + '\'' +
                ", type='" + type + '\'' +
                ", at_ts='" + at_ts + '\'' +
                ", trans_code='" + trans_code + '\'' +
                ", valuesHash=" + valuesHash +
                '}';
    }
}
