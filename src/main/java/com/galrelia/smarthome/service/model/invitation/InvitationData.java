/*
 * Maps an invitation JSON object onto fields through Gson: each @SerializedName gives the exact
 * key, and each field is marked @Expose so it is still read when Gson is set to handle exposed
 * fields only. The three permission lists are lists of Strings.
 */
package com.galrelia.smarthome.service.model.invitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One invitation as the invitation screens read it: its id, status (PENDING, ACCEPTED), role,
 * the area's name and the areas, devices and scenes it allows. Each field is null when its key is
 * absent.
 */
public class InvitationData implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("role")
    @Expose
    private String role;
    @SerializedName("areaName")
    @Expose
    private String areaName;
    /**
     * The getter returns the stored list itself and the setter keeps the caller's list, so
     * changing a list obtained from either one changes what this object holds; allowedDevices and
     * allowedScenes work the same way.
     */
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

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public List<String> getAllowedAreas() {
        return allowedAreas;
    }

    public void setAllowedAreas(List<String> allowedAreas) {
        this.allowedAreas = allowedAreas;
    }

    public List<String> getAllowedDevices() {
        return allowedDevices;
    }

    public void setAllowedDevices(List<String> allowedDevices) {
        this.allowedDevices = allowedDevices;
    }

    public List<String> getAllowedScenes() {
        return allowedScenes;
    }

    public void setAllowedScenes(List<String> allowedScenes) {
        this.allowedScenes = allowedScenes;
    }
}
