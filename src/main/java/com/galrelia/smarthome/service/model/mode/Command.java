/*
 * Gson model for one command in a scene or mode, and for commands sent in a ModeHomeRequest. It
 * carries an assignment token, a command token, a command name, a device token, a zigbee status
 * and a free-form commandValues payload. Three constructors fill growing subsets of these fields,
 * and a no-argument constructor lets Gson build an empty instance and then set fields from JSON.
 * ModeHomeInfo and ModeHomeRequest each hold a list of these.
 */
package com.galrelia.smarthome.service.model.mode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Command implements Serializable {
    @SerializedName("assignmentToken")
    @Expose
    private String assignmentToken;
    @SerializedName("commandToken")
    @Expose
    private String commandToken;
    /**
     * The field is typed Object, so Gson writes the runtime type's fields. When reading, Gson
     * turns a JSON object into a map rather than into CommandValues, so getCommandValues must not
     * be cast to that class after deserialization.
     */
    @SerializedName("commandValues")
    @Expose
    private Object commandValues;
    @SerializedName("deviceToken")
    @Expose
    private String deviceToken;
    @SerializedName("commandName")
    @Expose
    private String commandName;
    /**
     * No constructor sets zigbeeStatus; it is filled only from JSON or through setZigbeeStatus.
     */
    @SerializedName("zigbeeStatus")
    @Expose
    private String zigbeeStatus;
    /**
     * Leaves deviceToken, commandName and zigbeeStatus null.
     */
    public Command(String assignmentToken, String commandToken, Object commandValues) {
        this.assignmentToken = assignmentToken;
        this.commandToken = commandToken;
        this.commandValues = commandValues;
    }
    /**
     * Same as the three-argument constructor, but it also sets deviceToken; commandName and
     * zigbeeStatus stay null.
     */
    public Command(String assignmentToken, String commandToken, Object commandValues,String deviceToken) {
        this.assignmentToken = assignmentToken;
        this.commandToken = commandToken;
        this.commandValues = commandValues;
        this.deviceToken = deviceToken;
    }

    /**
     * Here commandName comes second, before commandToken. Both are Strings, so passing them in the
     * order of the other constructors compiles but stores the token as the name.
     */
    public Command(String assignmentToken, String commandName, String commandToken, Object commandValues, String deviceToken) {
        this.assignmentToken = assignmentToken;
        this.commandName = commandName;
        this.commandToken = commandToken;
        this.commandValues = commandValues;
        this.deviceToken = deviceToken;
    }

    /**
     * Gson uses this constructor when it reads JSON; every field starts null until the matching
     * key is found.
     */
    public Command() {

    }
    public String getAssignmentToken() {
        return assignmentToken;
    }

    public void setAssignmentToken(String assignmentToken) {
        this.assignmentToken = assignmentToken;
    }

    public String getCommandToken() {
        return commandToken;
    }

    public void setCommandToken(String commandToken) {
        this.commandToken = commandToken;
    }

    public Object getCommandValues() {
        return commandValues;
    }

    public void setCommandValues(Object commandValues) {
        this.commandValues = commandValues;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getZigbeeStatus() {
        return zigbeeStatus;
    }

    public void setZigbeeStatus(String zigbeeStatus) {
        this.zigbeeStatus = zigbeeStatus;
    }
}
