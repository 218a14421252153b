/*
 * Holds one firmware-update progress message as Gson maps it from JSON: a top-level type and
 * trans_code, plus a nested data object with gateway, spec, version, status and progress fields.
 */
package com.galrelia.smarthome.service.model.ota;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtaFirmwareProgress {
    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("trans_code")
    @Expose
    public String trans_code;

    @SerializedName("data")
    @Expose
    public Data data;

    public class Data {
        @SerializedName("gateway_id")
        @Expose
        public String gateway_id;

        @SerializedName("spec_name")
        @Expose
        public String spec_name;

        @SerializedName("from_version")
        @Expose
        public String from_version;

        @SerializedName("to_version")
        @Expose
        public String to_version;

        /**
         * Boxed Integer, so a status or progress missing from the JSON stays null instead of
         * reading as zero.
         */
        @SerializedName("status")
        @Expose
        public Integer status;

        @SerializedName("progress")
        @Expose
        public Integer progress;

        @SerializedName("thing_token")
        @Expose
        public String thing_token;
    }
}
