/*
 * Binds four string keys of a JSON object to public fields, and declares two inner classes, Value
 * and Values, for a nested object whose settings are all strings. The outer value field is a
 * String, so parsing an AirData never creates a Value or a Values.
 */
package com.galrelia.smarthome.service.model.device.air;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AirData {

    @SerializedName("deviceToken")
    @Expose
    public String deviceToken;

    @SerializedName("item_name")
    @Expose
    public String item_name;

    @SerializedName("isOn")
    @Expose
    public String isOn;

    @SerializedName("value")
    @Expose
    public String value;
    /**
     * Every setting is a String, so Gson stores even a JSON number here as its text form. The
     * class has no accessors, so these public fields are read directly.
     */
    public class Values {
        @SerializedName("power")
        @Expose
        public String power;

        @SerializedName("mode")
        @Expose
        public String mode;

        @SerializedName("temp")
        @Expose
        public String temp;

        @SerializedName("fanSpeed")
        @Expose
        public String fanSpeed;

        @SerializedName("swingV")
        @Expose
        public String swingV;

        @SerializedName("swingH")
        @Expose
        public String swingH;

        @SerializedName("codeSetName")
        @Expose
        public String codeSetName;

        @SerializedName("brandCode")
        @Expose
        public String brandCode;

        @SerializedName("typeCode")
        @Expose
        public String typeCode;

    }

    /**
     * Because Value is a non-static inner class, Java code can create one only through an
     * enclosing AirData instance. Only clientId has both a getter and a setter; deviceThingUid is
     * reached through its public field.
     */
    public class Value {
        @SerializedName("deviceThingUid")
        @Expose
        public String deviceThingUid;

        @SerializedName("values")
        @Expose
        public Values values=null;

        @SerializedName("clientId")
        @Expose
        public String clientId;

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public Values getValues() {
            return values;
        }
    }


}
