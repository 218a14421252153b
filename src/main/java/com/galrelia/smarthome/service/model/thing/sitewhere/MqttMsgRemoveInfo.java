/*
 * Read-only model of a removal message: Gson fills the thing token, type, thing label and spec
 * token from JSON, and the class offers only getters.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere;

import com.google.gson.annotations.SerializedName;

public class MqttMsgRemoveInfo {

    /**
     * No field here has Expose, so a Gson built to require it maps none of them.
     */
    @SerializedName("thing_token")
    private String thing_token;

    @SerializedName("type")
    private String type;

    @SerializedName("thing_label")
    private String thing_label;

    @SerializedName("spec_token")
    private String spec_token;

    public String getType() {
        return type;
    }

    public String getThing_label() {
        return thing_label;
    }

    public String getThing_token() {
        return thing_token;
    }

    public String getSpec_token() {
        return spec_token;
    }
}
