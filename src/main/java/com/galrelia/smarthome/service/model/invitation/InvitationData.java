package com.galrelia.smarthome.service.model.invitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One invitation of a home: its id, role and status, and the rooms, devices and scenes it allows
 * a member. Each field is null when its key is absent.
 */
public class InvitationData implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("role")
    @Expose
    private String role;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("areaName")
    @Expose
    private String areaName;
    @SerializedName("allowedAreas")
    @Expose
    private List<String> allowedAreas;
    @SerializedName("allowedDevices")
    @Expose
    private List<String> allowedDevices;
    @SerializedName("allowedScenes")
    @Expose
    private List<String> allowedScenes;

    public String getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStatus() {
        return status;
    }

    public String getAreaName() {
        return areaName;
    }

    public List<String> getAllowedAreas() {
        return allowedAreas;
    }

    public List<String> getAllowedDevices() {
        return allowedDevices;
    }

    public List<String> getAllowedScenes() {
        return allowedScenes;
    }
}
