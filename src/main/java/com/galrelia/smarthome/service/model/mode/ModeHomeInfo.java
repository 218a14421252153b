/*
 * Gson model for one home scene or mode as the server returns it: identity, look (image and
 * colour), its Command list, home, gateway and coordinator links, and several status flags. The
 * no-argument constructor lets Gson build it and keep field initializers, so isEdited starts true
 * and stateChoose starts at None unless the JSON gives other values. The six-argument constructor
 * sets only identity, look and commands, and leaves the rest at those same defaults.
 * ModeHomeResponse carries a list of these, and customIcons is declared after the accessors.
 */
package com.galrelia.smarthome.service.model.mode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galrelia.smarthome.service.model.TypeSceneSwitchChoose;

import java.io.Serializable;
import java.util.List;

public class ModeHomeInfo implements Serializable {
    @SerializedName("assignmentIdCoordinator")
    @Expose
    private String assignmentIdCoordinator;

    @SerializedName("coordinatorType")
    @Expose
    private String coordinatorType;

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("customerToken")
    @Expose
    private String customerToken;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("imageId")
    @Expose
    private String imageId;
    @SerializedName("backgroundColor")
    @Expose
    private String backgroundColor;
    /**
     * Null when the JSON has no commands key; the list object comes straight from Gson or from the
     * caller, with no copy made.
     */
    @SerializedName("commands")
    @Expose
    private List<Command> commands;

    @SerializedName("isActive")
    @Expose
    private boolean isActive;
    @SerializedName("isChoose")
    @Expose
    private boolean isChoose;
    @SerializedName("homeToken")
    @Expose
    private String homeToken;
    @SerializedName("place")
    @Expose
    private String place;
    @SerializedName("country")
    @Expose
    private String country;

    @SerializedName("syncId")
    @Expose
    private String syncId;

    @SerializedName("gatewayId")
    @Expose
    private String gatewayId;

    /**
     * Defaults to true. Because Gson builds this class with its no-argument constructor, a payload
     * with no isEdited key leaves it true rather than false.
     */
    @SerializedName("isEdited")
    @Expose
    private boolean isEdited = true;

    /**
     * Defaults to None for the same reason; only an explicit stateChoose value in the JSON or
     * setStateChoose changes it.
     */
    @SerializedName("stateChoose")
    @Expose
    private TypeSceneSwitchChoose stateChoose = TypeSceneSwitchChoose.None;

    @SerializedName("isPending")
    @Expose
    private boolean isPending;

    @SerializedName("state")
    @Expose
    private String state;

    @SerializedName("demo")
    private boolean demo;

    public ModeHomeInfo() {
    }
    /**
     * Example: new ModeHomeInfo("1", "Night", token, url, "#000", cmds) gives isEdited true,
     * stateChoose None, isActive false, and homeToken, gatewayId and state all null.
     */
    public ModeHomeInfo(String id, String name, String customerToken, String imageUrl, String backgroundColor, List<Command> commands) {
        this.id = id;
        this.name = name;
        this.customerToken = customerToken;
        this.imageUrl = imageUrl;
        this.backgroundColor = backgroundColor;
        this.commands = commands;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * place and country have getters but no setters, so they hold only what deserialization put
     * there.
     */
    public String getPlace() {
        return place;
    }

    public String getCountry() {
        return country;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public void setCustomerToken(String customerToken) {
        this.customerToken = customerToken;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * isChoose and stateChoose are separate fields; changing one does not update the other.
     */
    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    public String getHomeToken() {
        return homeToken;
    }

    public void setHomeToken(String homeToken) {
        this.homeToken = homeToken;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public TypeSceneSwitchChoose getStateChoose() {
        return stateChoose;
    }

    public void setStateChoose(TypeSceneSwitchChoose stateChoose) {
        this.stateChoose = stateChoose;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getCoordinatorType() {
        return coordinatorType;
    }

    public void setCoordinatorType(String coordinatorType) {
        this.coordinatorType = coordinatorType;
    }

    public String getAssignmentIdCoordinator() {
        return assignmentIdCoordinator;
    }

    public void setAssignmentIdCoordinator(String assignmentIdCoordinator) {
        this.assignmentIdCoordinator = assignmentIdCoordinator;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    /**
     * The scene's custom icon data, as the server sends it.
     */
    @SerializedName("customIcons")
    @Expose
    private String customIcons;

    public String getCustomIcons() {
        return customIcons;
    }

    public void setCustomIcons(String customIcons) {
        this.customIcons = customIcons;
    }
}
