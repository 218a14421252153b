/*
 * Gson model read from the server that pairs a key set and a value string with a list of
 * CommandType entries. CommandDataResponse carries a list of these, and it has only the default
 * constructor.
 */
package com.galrelia.smarthome.service.model.mode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommandData {

    @SerializedName("keySet")
    @Expose
    private String keySet;
    @SerializedName("value")
    @Expose
    private String value;
    /**
     * The null initializer changes nothing; if the JSON has no commands key, getCommands returns
     * null, not an empty list.
     */
    @SerializedName("commands")
    @Expose
    private List<CommandType> commands = null;

    public List<CommandType> getCommands() {
        return commands;
    }

    public void setCommands(List<CommandType> commands) {
        this.commands = commands;
    }

    public String getKeySet() {
        return keySet;
    }

    public void setKeySet(String keySet) {
        this.keySet = keySet;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
