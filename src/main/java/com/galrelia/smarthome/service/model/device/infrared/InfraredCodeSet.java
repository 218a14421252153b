/*
 * Gson model for one infrared code set entry, with its name, brand link, id, trust and display
 * flags, and a Metadata object. Unlike most models here, it has no no-argument constructor:
 * isDisplay can be given only through the constructor or by deserialization, because it has no
 * setter. InfraredCodeSetResponse wraps a list of these.
 */
package com.galrelia.smarthome.service.model.device.infrared;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InfraredCodeSet implements Serializable {
    @SerializedName("codeSetName")
    @Expose
    private String codeSetName;
    @SerializedName("deviceTypeBrandId")
    @Expose
    private String deviceTypeBrandId;
    @SerializedName("id")
    @Expose
    private String id;
    private boolean fromUser;

    @SerializedName("isTrusted")
    @Expose
    private boolean isTrusted;

    @SerializedName("metadata")
    private Metadata metadata;

    @SerializedName("isDisplay")
    @Expose
    private boolean isDisplay;

    public String getCodeSetName() {
        return codeSetName;
    }

    public void setCodeSetName(String codeSetName) {
        this.codeSetName = codeSetName;
    }

    public String getDeviceTypeBrandId() {
        return deviceTypeBrandId;
    }

    public void setDeviceTypeBrandId(String deviceTypeBrandId) {
        this.deviceTypeBrandId = deviceTypeBrandId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
    }

    public boolean isTrusted() {
        return isTrusted;
    }

    public void setTrusted(boolean trusted) {
        isTrusted = trusted;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * This is the only constructor, so code that builds a code set must choose isDisplay at that
     * point; all other fields start null or false until their setters run.
     */
    public InfraredCodeSet(boolean isDisplay) {
        this.isDisplay = isDisplay;
    }

    public boolean isDisplay() {
        return isDisplay;
    }
}
