/*
 * Gson request body for creating or saving a home mode: the home and room tokens, the Command
 * list, the owner's customer token, image, name, gateway and coordinator details. The only
 * constructor takes all ten values at once, and setters allow later changes. With Gson's default
 * settings, fields left null are dropped from the JSON it writes.
 */
package com.galrelia.smarthome.service.model.mode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModeHomeRequest {
    @SerializedName("homeToken")
    @Expose
    private String homeToken;
    @SerializedName("roomToken")
    @Expose
    private String roomToken;
    /**
     * The null initializer is replaced at once by the constructor argument. A null list is left
     * out of the body when Gson is not set to serialize nulls.
     */
    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;
    @SerializedName("customerToken")
    @Expose
    private String customerToken;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("imageId")
    @Expose
    private String imageId;
    @SerializedName("name")
    @Expose
    private String name;

    /**
     * gatewayId, coordinatorType and assignmentIdCoordinator use the same JSON keys as the
     * matching fields in ModeHomeInfo.
     */
    @SerializedName("gatewayId")
    @Expose
    private String gatewayId;

    @SerializedName("coordinatorType")
    @Expose
    private String coordinatorType;

    @SerializedName("assignmentIdCoordinator")
    @Expose
    private String assignmentIdCoordinator;

    /**
     * In this constructor imageId comes before imageUrl, the reverse of the field order. All ten
     * parameters except commands are Strings, so a misordered call compiles and sends values under
     * the wrong keys.
     */
    public ModeHomeRequest(String homeToken, String roomToken, List<Command> commands, String customerToken, String imageId, String imageUrl, String name, String gatewayId, String coordinatorType, String assignmentIdCoordinator) {
        this.homeToken = homeToken;
        this.roomToken = roomToken;
        this.commands = commands;
        this.customerToken = customerToken;
        this.imageId = imageId;
        this.imageUrl = imageUrl;
        this.name = name;
        this.gatewayId = gatewayId;
        this.coordinatorType = coordinatorType;
        this.assignmentIdCoordinator = assignmentIdCoordinator;
    }

    public String getHomeToken() {
        return homeToken;
    }

    public void setHomeToken(String homeToken) {
        this.homeToken = homeToken;
    }

    public String getRoomToken() {
        return roomToken;
    }

    public void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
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
}
